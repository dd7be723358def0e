/* Stand-in for the TDES DMS's document type and its index fields. */
package com.pellarex.tdes.cms;

import java.util.List;

public class DocumentType {
    private final String name;
    private final List<IndexField> indexFields;

    public DocumentType(String name, List<IndexField> indexFields) {
        this.name = name;
        this.indexFields = indexFields;
    }

    public String getName() {
        return name;
    }

    public List getIndexFields() {
        return indexFields;
    }
}
