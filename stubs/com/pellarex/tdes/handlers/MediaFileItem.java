/* Stand-in for the TDES server's uploaded file: its name, time stamp and content. */
package com.pellarex.tdes.handlers;

import java.io.InputStream;

public class MediaFileItem {
    private final String fileName;
    private final String contentType;
    private final String timestamp;
    private final InputStream inputStream;

    public MediaFileItem(String fieldName, String fileName, String contentType, String sourceHost, String timestamp,
            InputStream inputStream, int size) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.timestamp = timestamp;
        this.inputStream = inputStream;
    }

    String getFileName() {
        return fileName;
    }

    String getContentType() {
        return contentType;
    }

    String getTimestamp() {
        return timestamp;
    }

    InputStream getInputStream() {
        return inputStream;
    }
}
