/* Stand-in for the TDES DMS's value of a document's index field. */
package com.pellarex.tdes.cms;

public class IndexFieldValue {
    private String value;

    public IndexFieldValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
