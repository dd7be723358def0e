/* Stand-in for the TDES server's template store: every version of each template, one of them published. */
package com.pellarex.tdes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataRetrievalFailureException;

public class FormTemplateHandler {
    private final List<FormTemplate> templates = new ArrayList<FormTemplate>();
    private final Map<Long, Long> publishedVersions = new LinkedHashMap<Long, Long>();
    private final Map<String, OptionListSummary> optionLists = new LinkedHashMap<String, OptionListSummary>();

    /** Adds a template version; the first version of a template is published until another is. */
    public void addTemplate(FormTemplate template, boolean published) {
        templates.add(template);
        if (published || !publishedVersions.containsKey(template.getId())) {
            publishedVersions.put(template.getId(), template.getVersion());
        }
    }

    /** Adds an OptionList or a DynamicOptionList. */
    public void addOptionList(OptionListSummary list) {
        optionLists.put(list.getName(), list);
    }

    /** The published version of the named template. */
    public FormTemplate loadFormTemplate(String name) {
        for (FormTemplate template : templates) {
            if (template.getName().equals(name) && template.getVersion().equals(publishedVersions.get(template.getId()))) {
                return template;
            }
        }
        throw new DataRetrievalFailureException("No template named [" + name + "]");
    }

    public FormTemplate loadFormTemplate(long id, long version) {
        for (FormTemplate template : templates) {
            if (template.getId() == id && template.getVersion() == version) {
                return template;
            }
        }
        throw new DataRetrievalFailureException("No template [" + id + "] version [" + version + "]");
    }

    public FormTemplateDesc[] loadFormTemplateList() {
        List<FormTemplateDesc> list = new ArrayList<FormTemplateDesc>();
        for (Map.Entry<Long, Long> entry : publishedVersions.entrySet()) {
            FormTemplate template = loadFormTemplate(entry.getKey(), entry.getValue());
            list.add(new FormTemplateDesc(template.getId(), template.getName(), template.getVersion()));
        }
        return list.toArray(new FormTemplateDesc[list.size()]);
    }

    public OptionList loadOptionList(String name) {
        return (OptionList) loadOptionListSummary(name);
    }

    /** An option list by name; a dynamic list comes back as a DynamicOptionList. */
    public OptionListSummary loadOptionListSummary(String name) {
        OptionListSummary list = optionLists.get(name);
        if (list == null) {
            throw new DataRetrievalFailureException("No option list named [" + name + "]");
        }
        return list;
    }
}
