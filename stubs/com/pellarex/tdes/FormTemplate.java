/* Stand-in for the TDES server's form template: one version of a template's groups, fields and option lists. */
package com.pellarex.tdes;

import java.util.ArrayList;
import java.util.List;

public class FormTemplate {
    private final Long id;
    private final String name;
    private final Long version;
    private final FormComponentGroup root = new FormComponentGroup("");
    private final List<FormFieldImpl> fields = new ArrayList<FormFieldImpl>();
    private final List<OptionList> localOptionLists = new ArrayList<OptionList>();
    private final List<OptionListSummary> linkedOptionLists = new ArrayList<OptionListSummary>();

    public FormTemplate(Long id, String name, Long version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public void addField(FormFieldImpl field) {
        fields.add(field);
        root.add(field);
    }

    public void addLocalOptionList(OptionList list) {
        localOptionLists.add(list);
    }

    public void addLinkedOptionList(OptionListSummary list) {
        linkedOptionLists.add(list);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getVersion() {
        return version;
    }

    public FormComponent[] getFormComponents() {
        return root.getFormComponents();
    }

    public FormField[] getFormFields() {
        return fields.toArray(new FormField[fields.size()]);
    }

    public FormFieldImpl getFormField(String fullPath) {
        return (FormFieldImpl) root.getField(fullPath);
    }

    /** The group with this full path; an unknown path is refused. */
    public FormComponentGroup getFormComponentGroup(String fullPath) {
        FormComponentGroup group = fullPath.isEmpty() ? null : root.findGroup(fullPath);
        if (group == null) {
            throw new IllegalArgumentException("No group [" + fullPath + "] in template [" + name + "]");
        }
        return group;
    }

    public OptionList[] getLocalOptionLists() {
        return localOptionLists.toArray(new OptionList[localOptionLists.size()]);
    }

    public OptionListSummary[] getLinkedOptionLists() {
        return linkedOptionLists.toArray(new OptionListSummary[linkedOptionLists.size()]);
    }
}
