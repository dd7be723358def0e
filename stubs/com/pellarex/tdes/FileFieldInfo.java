/* Stand-in for the TDES server's description of a file field being uploaded to. */
package com.pellarex.tdes;

public class FileFieldInfo {
    private final String fileFieldId;
    private boolean enableMediaCleanup;

    public FileFieldInfo(FormFieldImpl field) {
        fileFieldId = field.getFullPath();
    }

    public String getFileFieldId() {
        return fileFieldId;
    }

    /** When set, the media the field held before the upload is deleted. */
    public boolean isEnableMediaCleanup() {
        return enableMediaCleanup;
    }

    public void setEnableMediaCleanup(boolean enableMediaCleanup) {
        this.enableMediaCleanup = enableMediaCleanup;
    }
}
