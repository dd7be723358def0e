/* Stand-in for the TDES server's template list entry. */
package com.pellarex.tdes;

public class FormTemplateDesc {
    private final Long id;
    private final String name;
    private final Long publishedVersion;

    public FormTemplateDesc(Long id, String name, Long publishedVersion) {
        this.id = id;
        this.name = name;
        this.publishedVersion = publishedVersion;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getPublishedVersion() {
        return publishedVersion;
    }
}
