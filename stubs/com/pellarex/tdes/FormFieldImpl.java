/* Stand-in for the TDES server's form field, also used for a template's field and its defaults. */
package com.pellarex.tdes;

import com.pellarex.media.Media;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormFieldImpl implements FormField {
    private final String fullPath;
    private String type;
    private final Map<String, String> params;
    private final List<String> values = new ArrayList<String>();
    private final List<String> labels = new ArrayList<String>();
    private Media fileMedia;

    /** A field of a template; params are its settings, such as option-list. */
    public FormFieldImpl(String fullPath, String type, Map<String, String> params) {
        this.fullPath = fullPath;
        this.type = type;
        this.params = params;
    }

    FormFieldImpl(FormFieldImpl other) {
        this(other.fullPath, other.type, other.params);
        values.addAll(other.values);
        labels.addAll(other.labels);
        fileMedia = other.fileMedia;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getId() {
        return fullPath.substring(fullPath.lastIndexOf('.') + 1);
    }

    public String getName() {
        return getId();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldParam(String name) {
        return params.get(name);
    }

    public String getValue() {
        return getValue(0);
    }

    public String getValue(int index) {
        return index < values.size() ? values.get(index) : null;
    }

    public String[] getValues() {
        return values.toArray(new String[values.size()]);
    }

    public int getValueCount() {
        return values.size();
    }

    public String getValueLabel(int index) {
        return index < labels.size() ? labels.get(index) : null;
    }

    public void setValue(String value) {
        setValues(new String[] {value});
    }

    public void setValues(String[] newValues) {
        values.clear();
        labels.clear();
        for (String value : newValues) {
            values.add(value);
            labels.add(null);
        }
    }

    public void removeValue(int index) {
        values.remove(index);
        labels.remove(index);
    }

    public void setValueLabel(int index, String label) {
        if (index < labels.size()) {
            labels.set(index, label);
        }
    }

    /** Labels every value equal to value. */
    public void setValueLabel(String value, String label) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).equals(value)) {
                labels.set(i, label);
            }
        }
    }

    public Media getFileMedia() {
        return fileMedia;
    }

    public void setFileMedia(Media media) {
        setValue(String.valueOf(media.getMediaId()));
        fileMedia = media;
    }

    public void clearFileMedia() {
        setValues(new String[0]);
        fileMedia = null;
    }
}
