/* Stand-in for the TDES server's file variable of a stored media item. */
package com.pellarex.tdes.handlers.publisher.delegate;

public interface MediaFile extends FileVariable {
    String getMediaId();
}
