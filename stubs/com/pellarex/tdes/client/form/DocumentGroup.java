/* Stand-in for the remote TDES client's document group. */
package com.pellarex.tdes.client.form;

public class DocumentGroup {
    private final String name;

    DocumentGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
