/* Stand-in for the TDES server's media reference, as a file field holds it. */
package com.pellarex.media;

public interface Media {
    Long getMediaId();

    void setMediaId(long mediaId);

    void setMimeType(String mimeType);

    void setSourceFileTimeStamp(Long timeStamp);

    String getSourcePath();
}
