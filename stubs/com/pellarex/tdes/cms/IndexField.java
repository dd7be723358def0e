/* Stand-in for the TDES DMS's index field of a document type. */
package com.pellarex.tdes.cms;

public class IndexField {
    private final String name;

    public IndexField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
