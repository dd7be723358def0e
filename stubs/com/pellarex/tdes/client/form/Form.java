/* Stand-in for the remote TDES client's form. */
package com.pellarex.tdes.client.form;

import com.pellarex.tdes.FormImpl;

public class Form {
    private final FormImpl form;

    Form(FormImpl form) {
        this.form = form;
    }

    FormImpl getForm() {
        return form;
    }

    public Long getId() {
        return form.getId();
    }

    public Long getVersion() {
        return form.getVersion();
    }

    public String getImageId() {
        return form.getImageId();
    }

    public void setDocumentGroup(String documentGroup) {
        form.setDocumentGroup(documentGroup);
    }

    /** The field with this full path, or null. */
    public FormField getField(String fullPath) {
        com.pellarex.tdes.FormField field = form.getField(fullPath);
        return field == null ? null : new FormField(field);
    }

    public FormField[] getFields() {
        com.pellarex.tdes.FormField[] fields = form.getFieldsAsArray();
        FormField[] clientFields = new FormField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            clientFields[i] = new FormField(fields[i]);
        }
        return clientFields;
    }
}
