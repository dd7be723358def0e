/* Stand-in for the TDES server's record of a file attached to a form's file field. */
package com.pellarex.tdes;

public class FormFileImpl implements FormFile {
    private String mediaId;
    private String fieldId;
    private String userName;

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
