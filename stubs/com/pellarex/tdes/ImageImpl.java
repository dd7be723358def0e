/* Stand-in for the TDES server's media item. */
package com.pellarex.tdes;

public class ImageImpl implements Image {
    private String id;
    private String contentType;
    private String extension;
    private Long size;
    private String sourceFilePath;
    private Long sourceFileTimeStamp;
    private String sourceHost;
    private String sourceUniqueId;

    public ImageImpl() {
    }

    ImageImpl(Image other) {
        id = other.getId();
        contentType = other.getContentType();
        extension = other.getExtension();
        size = other.getSize();
        sourceFilePath = other.getSourceFilePath();
        sourceFileTimeStamp = other.getSourceFileTimeStamp();
        sourceHost = other.getSourceHost();
        sourceUniqueId = other.getSourceUniqueId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public Long getSourceFileTimeStamp() {
        return sourceFileTimeStamp;
    }

    public void setSourceFileTimeStamp(Long sourceFileTimeStamp) {
        this.sourceFileTimeStamp = sourceFileTimeStamp;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    public String getSourceUniqueId() {
        return sourceUniqueId;
    }

    public void setSourceUniqueId(String sourceUniqueId) {
        this.sourceUniqueId = sourceUniqueId;
    }
}
