/* Stand-in for the TDES server's media reference. */
package com.pellarex.media;

public class MediaImpl implements Media {
    private Long mediaId;
    private String mimeType;
    private Long sourceFileTimeStamp;
    private String sourcePath;
    private String ext;
    private Long size;

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSourceFileTimeStamp(Long timeStamp) {
        this.sourceFileTimeStamp = timeStamp;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
