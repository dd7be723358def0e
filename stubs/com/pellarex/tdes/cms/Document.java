/* Stand-in for the TDES DMS's document: its type's index field values, its media and its form. */
package com.pellarex.tdes.cms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Document {
    private final Long id;
    private final DocumentType type;
    private final String mediaId;
    private final Long formId;
    private final Map<IndexField, IndexFieldValue> values = new LinkedHashMap<IndexField, IndexFieldValue>();

    public Document(Long id, DocumentType type, String mediaId, Long formId) {
        this.id = id;
        this.type = type;
        this.mediaId = mediaId;
        this.formId = formId;
        for (Object field : type.getIndexFields()) {
            values.put((IndexField) field, new IndexFieldValue(""));
        }
    }

    Document(Document other) {
        this(other.id, other.type, other.mediaId, other.formId);
        for (Map.Entry<IndexField, IndexFieldValue> entry : other.values.entrySet()) {
            values.get(entry.getKey()).setValue(entry.getValue().getValue());
        }
    }

    Long getId() {
        return id;
    }

    public List getIndexFields() {
        return type.getIndexFields();
    }

    public IndexFieldValue getIndexFieldValue(IndexField field) {
        return values.get(field);
    }

    public String getMediaId() {
        return mediaId;
    }

    public Long getFormId() {
        return formId;
    }
}
