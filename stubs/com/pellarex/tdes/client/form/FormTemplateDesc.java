/* Stand-in for the remote TDES client's template list entry. */
package com.pellarex.tdes.client.form;

public class FormTemplateDesc {
    private final String name;

    FormTemplateDesc(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
