/* Stand-in for the TDES server's group of form components; the root group has the full path "". */
package com.pellarex.tdes;

import java.util.ArrayList;
import java.util.List;

public class FormComponentGroup implements FormComponent {
    private final String fullPath;
    private final List<FormComponent> components = new ArrayList<FormComponent>();

    public FormComponentGroup(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getId() {
        return fullPath.substring(fullPath.lastIndexOf('.') + 1);
    }

    /** The direct children, in template order. */
    public FormComponent[] getFormComponents() {
        return components.toArray(new FormComponent[components.size()]);
    }

    /** Every field below this group, in template order. */
    public List getFields() {
        List<FormField> fields = new ArrayList<FormField>();
        for (FormComponent component : components) {
            if (component instanceof FormComponentGroup) {
                fields.addAll(((FormComponentGroup) component).getFields());
            } else {
                fields.add((FormField) component);
            }
        }
        return fields;
    }

    public FormField[] getFieldsAsArray() {
        List fields = getFields();
        return (FormField[]) fields.toArray(new FormField[fields.size()]);
    }

    /** The field at a path relative to this group, or null. */
    public FormField getField(String path) {
        String wanted = fullPath.isEmpty() ? path : fullPath + "." + path;
        for (Object field : getFields()) {
            if (((FormField) field).getFullPath().equals(wanted)) {
                return (FormField) field;
            }
        }
        return null;
    }

    /** The group with this full path at or below this one, or null. */
    FormComponentGroup findGroup(String path) {
        if (fullPath.equals(path)) {
            return this;
        }
        for (FormComponent component : components) {
            if (component instanceof FormComponentGroup) {
                FormComponentGroup found = ((FormComponentGroup) component).findGroup(path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds a field under this root group, making the groups its dotted path names. */
    void add(FormFieldImpl field) {
        FormComponentGroup group = this;
        String[] parts = field.getFullPath().split("\\.");
        String path = "";
        for (int i = 0; i < parts.length - 1; i++) {
            path = path.isEmpty() ? parts[i] : path + "." + parts[i];
            FormComponentGroup child = group.findGroup(path);
            if (child == null) {
                child = new FormComponentGroup(path);
                group.components.add(child);
            }
            group = child;
        }
        group.components.add(field);
    }
}
