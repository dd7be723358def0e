/* Stand-in for the TDES server's result of a form file upload. */
package com.pellarex.tdes.handlers;

public class FormFileUploadResult {
    private final String mediaId;

    public FormFileUploadResult(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaId() {
        return mediaId;
    }
}
