/* Stand-in for the TDES server's media item (an image or any other stored file). */
package com.pellarex.tdes;

public interface Image {
    String getId();

    String getContentType();

    String getExtension();

    Long getSize();

    String getSourceFilePath();

    Long getSourceFileTimeStamp();

    String getSourceHost();

    String getSourceUniqueId();
}
