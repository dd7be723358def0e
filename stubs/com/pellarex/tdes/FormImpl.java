/* Stand-in for the TDES server's form: groups and fields built from a template, with attributes. */
package com.pellarex.tdes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormImpl implements Form {
    private Long id;
    private Long version;
    private Long templateId;
    private String templateName;
    private Long templateVersion;
    private String templateCategory;
    private String documentGroup;
    private String imageId;
    private FormEditor formEditor;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final FormComponentGroup root = new FormComponentGroup("");
    private final List<FormFieldImpl> fields = new ArrayList<FormFieldImpl>();

    /** A new form with the template's fields and their default values. */
    public FormImpl(FormTemplate template) {
        templateId = template.getId();
        templateName = template.getName();
        templateVersion = template.getVersion();
        for (FormField field : template.getFormFields()) {
            addField(new FormFieldImpl((FormFieldImpl) field));
        }
    }

    /** A copy, as the form handler keeps and hands out. */
    FormImpl(FormImpl other) {
        id = other.id;
        version = other.version;
        templateId = other.templateId;
        templateName = other.templateName;
        templateVersion = other.templateVersion;
        templateCategory = other.templateCategory;
        documentGroup = other.documentGroup;
        imageId = other.imageId;
        formEditor = other.formEditor;
        attributes.putAll(other.attributes);
        for (FormFieldImpl field : other.fields) {
            addField(new FormFieldImpl(field));
        }
    }

    private void addField(FormFieldImpl field) {
        fields.add(field);
        root.add(field);
    }

    public Long getId() {
        return id;
    }

    /** Set by the form handler when it stores a new form. */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    /** Set by the form handler when it stores the form. */
    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Long getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(Long templateVersion) {
        this.templateVersion = templateVersion;
    }

    public String getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(String templateCategory) {
        this.templateCategory = templateCategory;
    }

    public String getDocumentGroup() {
        return documentGroup;
    }

    public void setDocumentGroup(String documentGroup) {
        this.documentGroup = documentGroup;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public FormEditor getFormEditor() {
        return formEditor;
    }

    public void setFormEditor(FormEditor formEditor) {
        this.formEditor = formEditor;
    }

    public String getFormAttribute(String name) {
        return attributes.get(name);
    }

    public void setFormAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String[] getFormAttributeNames() {
        return attributes.keySet().toArray(new String[attributes.size()]);
    }

    public FormField getField(String fullPath) {
        return root.getField(fullPath);
    }

    public FormField getField(int index) {
        return fields.get(index);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** The whole form's fields, in template order. */
    public List getFields() {
        return new ArrayList<FormFieldImpl>(fields);
    }

    public FormField[] getFieldsAsArray() {
        return fields.toArray(new FormField[fields.size()]);
    }

    /** The group with this full path, or null. */
    public FormComponentGroup getFieldGroup(String fullPath) {
        return fullPath.isEmpty() ? null : root.findGroup(fullPath);
    }
}
