/*
 * A publish action that loads a stored form by id and finds a nested field group by joining the
 * parent and child group parameters with a dot. It writes every prefixed, non-empty parameter into
 * that group's fields, refreshes the field labels and saves the form. getParameters builds its
 * input form in stages. First come the form id and template list. Once a template loads, it adds
 * the parent groups that hold subgroups and a child group id, then one prefixed entry per distinct
 * field path under the parent's subgroups. setApplicationContext must run first, since both
 * methods use the ServiceLocator it creates.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.media.Media;
import com.pellarex.media.MediaImpl;
import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormComponent;
import com.pellarex.tdes.FormComponentGroup;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.Image;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.ParameterSpace;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.FormUtils;
import com.pellarex.tdes.scripting.formext.util.ParameterPrefix;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class UpdateFormChildGroup extends ThreadedPublishAction implements
		ApplicationContextAware {

    /**
     * These constants are both the keys read from paramMap and the display names given to the
     * Parameter entries, so renaming one changes both.
     */
    private final static String FORM_ID = "Form Id";
    private final static String TEMPLATE_NAME = "Template";
    private final static String PARENT_GROUP = "Parent Group";
    private final static String CHILD_GROUP = "Child Group";

    /**
     * The same instance names the field parameters in getParameters and recognises and strips them
     * in execute, so both sides agree on the naming scheme.
     */
    private ParameterPrefix pp = new ParameterPrefix();
    private ServiceLocator serviceLocator;

    public PublishActionReturn execute(HashMap paramMap, Form publishForm, String templateName, Collection messages, PublishSession session) throws Exception {
        String userId = session.getReadOnlyValue("userId");
        // A missing Form Id defaults to "0"; a non-numeric value makes Long.valueOf throw
        // NumberFormatException before anything is loaded.
        Long formId = Long.valueOf(getParamValue(paramMap, FORM_ID, "0"));

        FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
    	FormImpl form = (FormImpl)formLifecycle.loadForm(formId, userId);
        // For example, parent "Owners" and child "Owner1" give "Owners.Owner1"; an empty parent
        // gives ".Owner1".
        String parentId = getParamValue(paramMap, PARENT_GROUP, "") + "." + getParamValue(paramMap, CHILD_GROUP);
        FormComponentGroup parent = form.getFieldGroup(parentId);
        if (parent == null) {
            throw new Exception("No group found with id: [" + parentId + "]");
        }

        // Every key is visited, but only prefixed keys with non-empty values touch fields, so the
        // group and form parameters pass through untouched.
        Iterator i = paramMap.keySet().iterator();
        while (i.hasNext()) {
            String param = (String)i.next();

            if (!pp.hasPrefix(param)) {
                continue;
            }

            String value = getParamValue(paramMap, param, "");
            // ignore fields that were not passed in
            if ("".equals(value)) {
                continue;
            }

            // The stripped id is relative to the group, matching the relative paths that
            // addUniqueChildField builds when listing these parameters.
            String fieldId = pp.stripPrefix(param);
            FormField field = parent.getField(fieldId);
            if (field == null) {
                throw new Exception("No field found with id: [" + fieldId + "]");
            }

            // Because empty values are skipped above, "<BLANK>" (any case, surrounding spaces
            // ignored) is the only way to clear a field.
            if ("<BLANK>".equalsIgnoreCase(value.trim())) {
                value = "";
            }

            // For file fields the value is an image id, resolved to media; getMedia fails if the
            // id is not numeric. A cleared file field loses its media.
            if ("file".equals(field.getType())) {
                if ("".equals(value)) {
                    field.clearFileMedia();
                } else {
                    field.setFileMedia(getMedia(value));
                }
            } else {
                field.setValue(value);
            }

            // The message shows the value after the <BLANK> conversion, so a cleared field is
            // reported as [].
            messages.add("Set value: " + fieldId + " = [" + value + "]");
        }

        FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        // The template is loaded by the id and version stored on the form, not by the Template
        // parameter, so labels follow the version the form actually uses.
        FormTemplate ftemplate = templateHandler.loadFormTemplate(form.getTemplateId().longValue(), form.getTemplateVersion().longValue());
        // Labels are set after all values change and before the save, so the stored form carries
        // labels that match its new values.
        FormUtils.setFieldValueLabels(form, ftemplate, serviceLocator, parent);

        formLifecycle.saveForm(form, userId);

        return null;
    }

    /**
     * Each stage returns early when its input is empty or fails to load, so the caller sees only
     * the parameters that can be filled so far.
     */
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        List params = new ArrayList();

        params.add(new Parameter(FORM_ID, getParamValue(paramMap, FORM_ID, ""), null));
        String templateName = getParamValue(paramMap, TEMPLATE_NAME, "");
        params.add(new Parameter(TEMPLATE_NAME, templateName, null, getTemplateNames(), true));

        if ("".equals(templateName)) {
            // With no template chosen, only Form Id and Template are offered.
            return getParamArray(params);
        }

        FormTemplate ftemplate = null;

        FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        try {
            ftemplate = templateHandler.loadFormTemplate(templateName);
        }
        catch (Exception exc) {
        	// A template that cannot be loaded is not reported; the same two parameters are
        	// returned.
        	return getParamArray(params);
        }

        String parentGroupId = getParamValue(paramMap, PARENT_GROUP, "");
        params.add(new Parameter(PARENT_GROUP, parentGroupId, null, getFormGroups(ftemplate), true));
        params.add(new Parameter(CHILD_GROUP, getParamValue(paramMap, CHILD_GROUP, ""), null));

        FormComponentGroup parentGroup = null;
        try {
            parentGroup = ftemplate.getFormComponentGroup(parentGroupId);
        }
        catch (Exception exc) {
        	// If the parent group lookup throws, the four parameters gathered so far are returned
        	// without field entries.
        	return getParamArray(params);
        }

        List childFieldIds = new ArrayList();
        // Only subgroups of the parent are walked, so fields sitting directly in the parent get no
        // parameter. Each subgroup's full path is the root, so "Owners.Owner1.Name" under
        // "Owners.Owner1" becomes "Name". Subgroups with the same layout therefore share one
        // entry.
        FormComponent[] children = parentGroup.getFormComponents();
        for (int i=0; i<children.length; i++) {
            if (children[i] instanceof FormComponentGroup) {
                String pathRoot = children[i].getFullPath();
                getChildFields(children[i], childFieldIds, pathRoot);
            }
        }

        params.add(new ParameterSpace("Form Fields"));
        for (int i=0; i<childFieldIds.size(); i++) {
            String fieldId = (String)childFieldIds.get(i);
            // The current value is read back under the prefixed name, so entries survive when the
            // parameter form is rebuilt.
            String paramValue = pp.getParamValue(paramMap, fieldId, "");
            String paramName = pp.getParamName(fieldId);
            params.add(new Parameter(paramName, paramValue, null));
        }

        return getParamArray(params);
    }

    private Parameter[] getParamArray(List params) {
        return (Parameter[])params.toArray(new Parameter[params.size()]);
    }

    /**
     * Collects the full paths of groups that contain at least one subgroup, starting from the
     * template's top-level groups; these are the choices for Parent Group.
     */
    private String[] getFormGroups(FormTemplate ftemplate) {
        List groups = new ArrayList();

        FormComponent[] components = ftemplate.getFormComponents();
        for (int i=0; i<components.length; i++) {
            if (components[i] instanceof FormComponentGroup) {
                getParentFormGroups(components[i], groups);
            }
        }

        return (String[])groups.toArray(new String[groups.size()]);
    }

    private void getParentFormGroups(FormComponent component, List groups) {
        if (!(component instanceof FormComponentGroup)) {
            return;
        }

        FormComponentGroup group = (FormComponentGroup)component;

        // check if this group has any children groups
        boolean hasChildGroups = false;
        FormComponent[] children = group.getFormComponents();
        for (int i=0; i<children.length; i++) {
            if (children[i] instanceof FormComponentGroup) {
                hasChildGroups = true;
                break;
            }
        }

        // A group with no subgroups is not listed and its children need no visit, since none of
        // them can be a group.
        if (!hasChildGroups) {
            return;
        }

        // it's a parent group, add its id to the group list and traverse its children
        groups.add(group.getFullPath());
        for (int i=0; i<children.length; i++) {
            getParentFormGroups(children[i], groups);
        }
    }

    /**
     * Collects fields depth-first under the component; components that are neither fields nor
     * groups are skipped.
     */
    private void getChildFields(FormComponent component, List fieldIds, String rootPath) {
        if (component instanceof FormField) {
            // it's a field, add its id to the list
            addUniqueChildField(component, fieldIds, rootPath);
            return;
        } else if (!(component instanceof FormComponentGroup)) {
            // if it's some other kind of component, return
            return;
        }

        // it's a group, proceed to its child components and then return
        FormComponentGroup group = (FormComponentGroup)component;
        FormComponent[] children = group.getFormComponents();
        for (int i=0; i<children.length; i++) {
            getChildFields(children[i], fieldIds, rootPath);
        }
    }

    private void addUniqueChildField(FormComponent component, List fieldIds, String rootPath) {
        String id = component.getFullPath();
        // The full path must start with rootPath plus one separator character: "A.B.Name" with
        // root "A.B" gives substring(4), which is "Name".
        id = id.substring(rootPath.length() + 1, id.length());

        // Duplicates from sibling subgroups are dropped, keeping the order in which each id was
        // first seen.
        if (!fieldIds.contains(id)) {
            fieldIds.add(id);
        }
    }

    /**
     * Retrieve the template names
     * @return The list of template names
     */
    private String[] getTemplateNames() {
    	FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();

        List tlist = new ArrayList();
        for (int i=0; i<templates.length; i++) {
            tlist.add(templates[i].getName());
        }

        return (String[])tlist.toArray(new String[tlist.size()]);
    }

    /**
     * Copies the image's id, content type, source path, extension and size into a new Media for
     * the file field.
     */
    private Media getMedia(String id) {
        Image image = serviceLocator.getImageHandler().loadImage(id);

        MediaImpl media = new MediaImpl();
        media.setMediaId(Long.parseLong(image.getId()));
        media.setMimeType(image.getContentType());
        media.setSourcePath(image.getSourceFilePath());
        media.setExt(image.getExtension());
        media.setSize(image.getSize());
        return media;
    }

    public String getActionDescription() {
        return "Used to update child groups of a form field group";
    }

    public String getActionName() {
        return "UpdateFormChildGroup";
    }

    public void setApplicationContext(ApplicationContext ctx)
            throws BeansException {
        // Every service lookup in this action goes through this locator.
        serviceLocator = new ServiceLocator(ctx);
    }
}
