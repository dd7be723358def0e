/* Stand-in for the remote TDES client's media item. */
package com.pellarex.tdes.client.media;

public class Media {
    private String id;
    private String contentType;
    private String sourceFilePath;
    private String sourceHost;
    private String sourceUniqueId;
    private Long sourceFileTimeStamp;

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    String getSourceFilePath() {
        return sourceFilePath;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    String getSourceHost() {
        return sourceHost;
    }

    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    String getSourceUniqueId() {
        return sourceUniqueId;
    }

    public void setSourceUniqueId(String sourceUniqueId) {
        this.sourceUniqueId = sourceUniqueId;
    }

    Long getSourceFileTimeStamp() {
        return sourceFileTimeStamp;
    }

    public void setSourceFileTimeStamp(Long sourceFileTimeStamp) {
        this.sourceFileTimeStamp = sourceFileTimeStamp;
    }
}
