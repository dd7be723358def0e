/* Stand-in for the TDES server's form type, with the members the plug-in calls. */
package com.pellarex.tdes;

public interface Form {
    Long getId();

    Long getVersion();

    String getTemplateName();

    Long getTemplateId();

    Long getTemplateVersion();

    String getImageId();

    FormEditor getFormEditor();

    String getDocumentGroup();

    /** The field with this dotted full path, or null. */
    FormField getField(String fullPath);

    FormField getField(int index);

    int getFieldCount();

    FormField[] getFieldsAsArray();
}
