/*
 * Implements a publish-script action named UpdateForm. It either creates a form from a named
 * template or loads an existing form by id, then applies an image, web form style, document group,
 * field values and extra form attributes taken from a parameter map. Finally it saves or publishes
 * the form and returns its id under "formId". getParameters rebuilds the parameter list shown to
 * the user from the values chosen so far, so choices such as Action, Save Method or Associate
 * Image decide which further parameters appear, and execute reads those same keys. Both methods
 * get their handlers from a ServiceLocator built in setApplicationContext, which therefore has to
 * run before either of them.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.security.DocumentGroup;
import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.ImageImpl;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.FormPublisher;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.ParameterSpace;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.PublisherDao;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.FormUtils;
import com.pellarex.tdes.scripting.formext.util.ParameterPrefix;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;
import com.pellarex.tdes.webform.FormRenderSettings;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Creates a form or updates the values in an existing form.
 *
 */
public class UpdateFormAction extends ThreadedPublishAction implements ApplicationContextAware {

    /**
     * These strings serve both as keys that execute reads from the parameter map and as the
     * parameter names getParameters emits, so renaming one changes both sides at once.
     */
    private static final String TEMPLATE = "Template";
    private static final String TEMPLATE_SELECT = "-- Select a Template --";
    private static final String FORM_ACTION = "Action";
    private static final String SAVE_METHOD = "Save Method";
    private static final String PUBLISH_MODE = "Publish Mode";
    private static final String FORM_ID = "Form Id";
    private static final String ASSOCIATE_IMAGE = "Associate Image";
    private static final String REPLACE_IMAGE = "Replace Image";
    private static final String IMAGE = "Image";
    private static final String WEB_FORM_STYLE = "Web Form Style";
    private static final String WEB_FORM_STYLE_SELECT = "-- Select a Web Form Style --";
    private static final String WEB_FORM_STYLE_AS_IS = "-- Leave Web Form Style as-is --";
    private static final String SEND_TO_IMAGE_WORKFLOW = "Save to Data Entry Workflow";
    /**
     * Older name of the workflow flag; both execute and getParameters read it only when the
     * current name yields "No", so maps built with the old key still work.
     */
    private static final String SEND_TO_IMAGE_WORKFLOW_LEGACY = "Save to Data Entry Workflow?";
    private static final String SECTION_MISC = "Form Misc Settings";
    private static final String PARAM_DOC_GROUP = "Document Group";
    private static final String DOC_GROUP_NONE = "(None)";
    private static final String DOC_GROUP_AS_IS = "-- Leave Document Group as-is --";
    private static final String ATTRIBUTE_COUNT = "Attribute Count";
    private static final String ATTRIBUTE_NAME = "Attribute %d Name";
    private static final String ATTRIBUTE_VALUE = "Attribute %d Value";
    private static final String RESULT_FORM_ID = "formId";
    private static final String CREATE = "Create";
    private static final String UPDATE = "Update";
    private static final String SAVE = "Save";
    private static final String PUBLISH = "Publish";
    private static final String ASYNC = "Asynchronous";
    private static final String SYNC = "Synchronous";
    private static final String[] FORM_ACTIONS = {CREATE, UPDATE};
    private static final String[] SAVE_METHODS = {SAVE, PUBLISH};
    private static final String[] PUBLISH_MODES = {ASYNC, SYNC};
    /**
     * Form attribute set to "true" only when a new form is sent to the data entry workflow.
     */
    private static final String FORCE_RECOGNITION_ATTRIBUTE = "@_FORCE_RECOGNITION";

    private static final String FIELD_DISPLAY_SORT = "Display Order";
    private static final String FIELD_DISPLAY_SORT_DESCRIPTION = "Display only setting indicating the order in which the fields are displayed.  Can be helpful for templates with a large number of fields.";


    /**
     * Recognises and strips the prefix that marks a map key as a form field value, and builds
     * those keys from field paths in getParameters.
     */
    private ParameterPrefix pp = new ParameterPrefix();
    private ServiceLocator serviceLocator;

    protected static transient Logger logger = Logger.getLogger(UpdateFormAction.class);

    /**
     * Runs the action. It loads or creates the form, overwrites the prefixed field values and any
     * numbered attributes, then saves or publishes according to Save Method. Any missing required
     * choice, unknown field id, unreadable image or non-numeric Form Id or Attribute Count ends
     * the run with an exception. Progress lines are appended to messages as each step completes.
     */
    @Override
    public PublishActionReturn execute(HashMap paramMap, Form publishForm, String publishTemplateName, Collection messages, PublishSession session) throws Exception {
        String userId = session.getReadOnlyValue("userId");
        FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
        FormHandler formHandler = serviceLocator.getFormHandler();
        FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        
        FormTemplate ftemplate = null;
        FormImpl form = null;
        String formAction = getParamValue(paramMap, FORM_ACTION);
        String saveMethod = getParamValue(paramMap, SAVE_METHOD);
        String webFormStyleName = getParamValue(paramMap, WEB_FORM_STYLE, "");
        // Sentinel for Create mode, where no existing id applies; it stays -1 unless the Update
        // branch parses Form Id.
        Long formId = new Long(-1);

        if (UPDATE.equals(formAction)) {
            // Form Id falls back to "0" when absent, and new Long throws NumberFormatException for
            // any non-numeric text before anything is loaded.
            formId = new Long(getParamValue(paramMap, FORM_ID, "0"));
            // Matching the id of the form whose script is running selects the form handler path;
            // the same comparison later chooses storeForm over the lifecycle save.
            if (formId.equals(publishForm.getId())) {
                // the form executing this script is loaded directly through the form handler
                form = (FormImpl) formHandler.loadForm(formId);
            } else {
                form = (FormImpl) formLifecycle.loadForm(formId, userId);                
            }
            messages.add("Form loaded - id: [" + form.getId() + "] version: [" + form.getVersion() + "]");
            // An existing form keeps the template id and version it was built with, unlike Create,
            // which loads the template by name.
            ftemplate = templateHandler.loadFormTemplate(form.getTemplateId().longValue(), form.getTemplateVersion().longValue());

            // Only web forms take a style. Empty leaves the stored style with a warning, the
            // select placeholder is rejected, the as-is option changes nothing, and any other
            // value is written to WEB_FORM_SETTINGS.
            if (FormEditor.WEB_FORM.equals(form.getFormEditor())) {
                if ("".equals(webFormStyleName)) {
                    // do nothing, the web form style is already set
                    messages.add("Warning: No Web Form Style set, the existing web form style will be used");
                } else if (WEB_FORM_STYLE_SELECT.equals(webFormStyleName)) {
                    throw new Exception("Missing required field [Web Form Style]");
                } else if (WEB_FORM_STYLE_AS_IS.equals(webFormStyleName)) {
                    messages.add("Web Form Style left as-is");
                } else {
                    form.setFormAttribute("WEB_FORM_SETTINGS", webFormStyleName);
                    messages.add("Web Form Style set to:[" + webFormStyleName + "]");
                }
            } else {
                // For non-web forms, a new image is stored only when Replace Image is "Yes"; a
                // missing or non-file Image parameter fails the run.
                if ("Yes".equals(getParamValue(paramMap, REPLACE_IMAGE, "No"))) {
                    FileVariable fileVar = (FileVariable) paramMap.get(IMAGE);
                    if (fileVar == null) {
                        throw new Exception("Parameter " + IMAGE + " is not a valid file parameter");
                    }
                    messages.add("Form has supplied image: [" + fileVar.getFile().getAbsolutePath() + "]");
                    // The stream is closed in the finally block, so it is released even when
                    // storeImage throws.
                    FileInputStream fis = new FileInputStream(fileVar.getFile());
                    try {
                        ImageHandler imageHandler = serviceLocator.getImageHandler();
                        ImageImpl image = new ImageImpl();
                        image.setSourceFilePath(fileVar.getFile().getName());
                        image.setSourceHost("");
                        image.setSourceUniqueId("");
                        image.setContentType(fileVar.getMimeType());
                        image.setSourceFileTimeStamp(new Long(System.currentTimeMillis()));
                        String mediaId = imageHandler.storeImage(image, fis);
                        form.setImageId(mediaId);
                        // Storing an image switches the form to data entry control, whatever
                        // editor it had before.
                        form.setFormEditor(FormEditor.DATA_ENTRY_CONTROL);
                    } finally {
                        fis.close();
                    }
                }
            }

        } else {

            // Create path: the template is looked up by its name, and the new form is built from
            // that template.
            String templateName = getParamValue(paramMap, TEMPLATE);
            ftemplate = templateHandler.loadFormTemplate(templateName);
            form = new FormImpl(ftemplate);
            String documentGroupValue = getParamValue(paramMap, PARAM_DOC_GROUP);
            // A blank, missing or "(None)" document group leaves the new form without one; the
            // checks run before any call on the value.
            if (!"".equals(documentGroupValue) && documentGroupValue != null && !DOC_GROUP_NONE.equals(documentGroupValue)) {
                form.setDocumentGroup(documentGroupValue);
            }
            // New forms start as web forms; associating an image below overrides this with data
            // entry control, so no style is applied in that case.
            form.setFormEditor(FormEditor.WEB_FORM);

            if ("Yes".equals(getParamValue(paramMap, ASSOCIATE_IMAGE, "No"))) {
                FileVariable fileVar = (FileVariable) paramMap.get(IMAGE);
                if (fileVar == null) {
                    throw new Exception("Parameter " + IMAGE + " is not a valid file parameter");
                }
                messages.add("Form has supplied image: [" + fileVar.getFile().getAbsolutePath() + "]");
                FileInputStream fis = new FileInputStream(fileVar.getFile());
                try {
                    ImageHandler imageHandler = serviceLocator.getImageHandler();
                    ImageImpl image = new ImageImpl();
                    image.setSourceFilePath(fileVar.getFile().getName());
                    image.setSourceHost("");
                    image.setSourceUniqueId("");
                    image.setContentType(fileVar.getMimeType());
                    image.setSourceFileTimeStamp(new Long(System.currentTimeMillis()));
                    String mediaId = imageHandler.storeImage(image, fis);
                    form.setImageId(mediaId);
                    form.setFormEditor(FormEditor.DATA_ENTRY_CONTROL);
                } finally {
                    fis.close();
                }
            } else {
                if ("".equals(webFormStyleName)) {
                    messages.add("Warning: No Web Form Style set, the system default web form style will be used");
                } else if (WEB_FORM_STYLE_SELECT.equals(webFormStyleName)) {
                    throw new Exception("Missing required field [Web Form Style]");
                } else {
                    form.setFormAttribute("WEB_FORM_SETTINGS", webFormStyleName);
                    messages.add("Web Form Style set to:[" + webFormStyleName + "]");
                }
            }
            
            // Example: the current key absent and the legacy key "Yes" gives "No" first, then
            // "Yes" from the fallback, so the form goes to the workflow.
            String sendToWorkflow = getParamValue(paramMap, SEND_TO_IMAGE_WORKFLOW, "No");
            if ("No".equals(sendToWorkflow)) {
                // Fall back to the legacy parameter name "Save to Data Entry Workflow?"
                sendToWorkflow = getParamValue(paramMap, SEND_TO_IMAGE_WORKFLOW_LEGACY, "No");
            }
            // Matching ignores case, so "yes" also counts. Only this path calls createForm;
            // otherwise createAndLoadForm is used.
            if ("Yes".equalsIgnoreCase(sendToWorkflow)) {
                // Use force recognition
                form.setFormAttribute(FORCE_RECOGNITION_ATTRIBUTE, "true");
                formLifecycle.createForm(form, userId);
            } else {
                formLifecycle.createAndLoadForm(form, userId);
            }
            messages.add("Form created with template: [" + templateName + "]");
        }
        
        // Only prefixed keys with a non-empty value touch fields, so leaving a field parameter
        // empty keeps its current value. In Create mode the form already exists by this point, so
        // an unknown field id throws after creation.
        Iterator iter = paramMap.keySet().iterator();
        while (iter.hasNext()) {
            String paramName = (String) iter.next();
            String paramValue = getParamValue(paramMap, paramName);
            if (pp.hasPrefix(paramName) && paramValue != null && paramValue.length() > 0) {
                String fieldId = pp.stripPrefix(paramName);
                FormField field = form.getField(fieldId);
                if (field == null) {
                    throw new Exception("No field found with id: [" + fieldId + "]");
                }
                // The sentinel clears a field, since an empty value would be skipped above; "
                // <blank> " also matches because of trim and case-insensitive comparison.
                if ("<BLANK>".equalsIgnoreCase(paramValue.trim())) {
                    paramValue = "";
                }
                field.setValue(paramValue);
                messages.add("Set value: " + fieldId + " = [" + paramValue + "]");
            }
        }
        
        // Runs after every field value has been written, so it works on the final values together
        // with the form's template.
        FormUtils.setFieldValueLabels(form, ftemplate, serviceLocator);
        
        // Attribute labels are 1-based: a count of 2 reads "Attribute 1 Name"/"Attribute 1 Value"
        // and then "Attribute 2 Name"/"Attribute 2 Value". A count of 0 or less sets nothing.
        int attributeCount = Integer.parseInt(getParamValue(paramMap, ATTRIBUTE_COUNT, "0"));
        for(int i = 0; i < attributeCount; i++) {
        	String attributeName = getParamValue(paramMap, String.format(ATTRIBUTE_NAME, i + 1));
        	String attributeValue = getParamValue(paramMap, String.format(ATTRIBUTE_VALUE, i + 1));
        	form.setFormAttribute(attributeName, attributeValue);
        }
        
        if (PUBLISH.equals(saveMethod)) {
            // A form cannot be published from its own publish script. In Create mode formId is
            // still -1, so this matches only if the running form's id equals -1.
            if (formId.equals(publishForm.getId())) {
                // a form cannot be published from within its own publish script
                throw new UnsupportedOperationException("Cannot publish a form from within it's own publish script.");
            } else {
                String mode = getParamValue(paramMap, PUBLISH_MODE, ASYNC);
                // Synchronous mode saves first and keeps the returned form, then publishes it in
                // this thread through a FormPublisher. Any other mode value hands the form to the
                // lifecycle's publishForm.
                if (SYNC.equals(mode)) {
                    form = (FormImpl) formLifecycle.saveFormForSynchronousPublish(form, userId);
                    DelegatingPublisher publisher = serviceLocator.getDelegatingPublisher();
                    PublisherDao pdao = serviceLocator.getPublisherDao();
                    FormPublisher formPublisher = new FormPublisher(formHandler, publisher, pdao);
                    formPublisher.publish(form, userId);
                } else {
                    formLifecycle.publishForm(form, userId);
                }
                messages.add("Form published with id: [" + form.getId() + "] version: [" + form.getVersion() + "]");
            }
            
        } else { // Save Method - default
            // Mirrors the load choice: the running form is stored through the form handler, and
            // any other form is saved through the lifecycle as userId.
            if (formId.equals(publishForm.getId())) {
                // the form executing this script is stored directly through the form handler
                formHandler.storeForm(form);
            } else {
                formLifecycle.saveForm(form, userId);
            }
            messages.add("Form saved with id: [" + form.getId() + "] version: [" + form.getVersion() + "]");
        }

        // Holds only the id under the key listed by getReturnParamNames; the id is read after save
        // or publish, so a newly created form reports its assigned id.
        HashMap returnValues = new HashMap();
        returnValues.put(RESULT_FORM_ID, form.getId().toString());
        return new PublishActionReturn(returnValues);
    }

    @Override
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        // Builds the parameter list in display order. ParameterSpace entries act as section
        // headings, and each group appears only when the current values call for it. Unset choices
        // show placeholders or defaults, such as Create, Save, No and Asynchronous.
        List params = new ArrayList();
        params.add(new ParameterSpace("Form Template"));

        String templateName = getParamValue(paramMap, TEMPLATE, "");
        if ("".equals(templateName)) {
            templateName = TEMPLATE_SELECT;
        }
        FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
        List templateNames = new ArrayList();
        // The "Select a Template" placeholder is offered only while no template has been chosen,
        // so it drops out of the options once a real name is stored.
        if (TEMPLATE_SELECT.equals(templateName)) {
            templateNames.add(templateName);
        }
        for (int i = 0; i < templates.length; i++) {
            templateNames.add(templates[i].getName());
        }
        
        params.add(new Parameter(TEMPLATE, templateName, null, (String[]) templateNames.toArray(new String[templateNames.size()]), true));

        // Action defaults to Create, so a fresh map shows the Create parameters (Associate Image
        // and, later, Document Group).
        String formAction = getParamValue(paramMap, FORM_ACTION, CREATE);
        params.add(new ParameterSpace("Form Action"));
        params.add(new Parameter(FORM_ACTION, formAction, null, FORM_ACTIONS, true));
        
        if (CREATE.equals(formAction)) {
            params.add(new Parameter(ASSOCIATE_IMAGE, getParamValue(paramMap, ASSOCIATE_IMAGE, "No"), null, new String[] { "No", "Yes" }, true));
            if ("Yes".equals(getParamValue(paramMap, ASSOCIATE_IMAGE, "No"))) {
                params.add(new Parameter(IMAGE, getParamValue(paramMap, IMAGE), null, false, true));
            }                
        }
        
        if (UPDATE.equals(formAction)) {
            params.add(new Parameter(FORM_ID, getParamValue(paramMap, FORM_ID), null));
            params.add(new Parameter(REPLACE_IMAGE, getParamValue(paramMap, REPLACE_IMAGE, "No"), null, new String[] { "No", "Yes" }, true));
            if ("Yes".equals(getParamValue(paramMap, REPLACE_IMAGE, "No"))) {
                params.add(new Parameter(IMAGE, getParamValue(paramMap, IMAGE), null, false, true));
            }                
        }
        
        String saveMethod = getParamValue(paramMap, SAVE_METHOD, SAVE);
        params.add(new Parameter(SAVE_METHOD, saveMethod, null, SAVE_METHODS, true));
        
        // The workflow choice is offered only when a new form is saved with an associated image,
        // the same case in which execute reads it.
        if (SAVE.equals(saveMethod) && CREATE.equals(formAction) && "Yes".equals(getParamValue(paramMap, ASSOCIATE_IMAGE, "No"))) {
            String sendToWorkflow = getParamValue(paramMap, SEND_TO_IMAGE_WORKFLOW, "No");
            if ("No".equals(sendToWorkflow)) {
                // Fall back to the legacy parameter name "Save to Data Entry Workflow?"
                sendToWorkflow = getParamValue(paramMap, SEND_TO_IMAGE_WORKFLOW_LEGACY, "No");
            }
            params.add(new Parameter(SEND_TO_IMAGE_WORKFLOW, sendToWorkflow, null, new String[] { "Yes", "No" }, false));
        }
        
        if (PUBLISH.equals(saveMethod)) {
            params.add(new Parameter(PUBLISH_MODE, getParamValue(paramMap, PUBLISH_MODE, ASYNC), null, PUBLISH_MODES));
        }
        
        // The style selector is hidden when an image is being replaced, and for Create when an
        // image is associated, matching the execute branches that apply a style. The options list
        // the placeholder if unset, then as-is for Update, then each render setting id.
        if ("No".equals(getParamValue(paramMap, REPLACE_IMAGE, "No"))) {
            if (UPDATE.equals(formAction) || "No".equals(getParamValue(paramMap, ASSOCIATE_IMAGE, "No"))) {
                String webFormStyle = getParamValue(paramMap, WEB_FORM_STYLE, "");
                if ("".equals(webFormStyle)) {
                    webFormStyle = WEB_FORM_STYLE_SELECT;
                }
                FormRenderSettings[] formRenderSettings = serviceLocator.getFormRenderSettingsHandler().loadformRenderSettings();
                List webFormStyles = new ArrayList();
                if (WEB_FORM_STYLE_SELECT.equals(webFormStyle)) {
                    webFormStyles.add(webFormStyle);
                }
                if (UPDATE.equals(formAction)) {
                    webFormStyles.add(WEB_FORM_STYLE_AS_IS);
                }
                for (int i = 0; i < formRenderSettings.length; i++) {
                    webFormStyles.add(formRenderSettings[i].getId());
                }
                
                params.add(new ParameterSpace("Form Style"));
                params.add(new Parameter(WEB_FORM_STYLE, webFormStyle, null, (String[]) webFormStyles.toArray(new String[webFormStyles.size()]), true));
            }
        }
        
        
        
        // Field parameters need the chosen template's fields. Any exception here skips adding the
        // field parameters, and the rest of the list is still built.
        if (!TEMPLATE_SELECT.equals(templateName)) {
            try {
                String[] options = new String[] {"Template Order", "Alphabetically"};
                String displaySort = getParamValue(paramMap, FIELD_DISPLAY_SORT, options[0]);
                
                FormTemplate ftemplate = templateHandler.loadFormTemplate(templateName);
                FormField[] fields = ftemplate.getFormFields();
                if (fields.length > 0) {
                    params.add(new ParameterSpace("Form Fields"));
                    params.add(new Parameter(FIELD_DISPLAY_SORT, displaySort, FIELD_DISPLAY_SORT_DESCRIPTION, options, true));
                    
                    params.add(new ParameterSpace("&nbsp;"));
                    List<Parameter> list = new ArrayList<Parameter>();
                    for (int i = 0; i < fields.length; i++) {
                        // File-type fields get no text parameter; each other field is keyed by the
                        // prefixed full path, which is the key execute strips back to a field id.
                        if (!"file".equalsIgnoreCase(fields[i].getType())) {
                            String paramValue = pp.getParamValue(paramMap, fields[i].getFullPath(), "");
                            String paramName = pp.getParamName(fields[i].getFullPath());
                            list.add(new Parameter(paramName, paramValue, null));
                        }
                    }
                    
                    // Alphabetical order only affects display: names are compared in upper case,
                    // so "beta" sorts after "Alpha". Null parameters or names count as "", and
                    // template order is kept otherwise.
                    if (options[1].equals(displaySort)) {
                        Collections.sort(list, new Comparator<Parameter>() {

                            @Override
                            public int compare(Parameter param1, Parameter param2) {
                                String name1 = param1 == null ? "" : param1.getName() == null ? "" : param1.getName();
                                String name2 = param2 == null ? "" : param2.getName() == null ? "" : param2.getName();
                                return name1.toUpperCase().compareTo(name2.toUpperCase());
                            }
                            
                        });
                    }
                    params.addAll(list);
                    
                }
            } catch(Exception exc) {
                //Can Safely Ignore
            }
        }
        
        params.add(new ParameterSpace("Form Attributes"));

        // One Name/Value pair is emitted per counted attribute, and previously entered values are
        // kept; a non-numeric count throws NumberFormatException.
        int attributeCount = Integer.parseInt(getParamValue(paramMap, ATTRIBUTE_COUNT, "0"));
        params.add(new Parameter(ATTRIBUTE_COUNT, String.valueOf(attributeCount), "Number of new attribute values to add to the form.", true));

        for(int i = 0; i < attributeCount; i++) {
        	String paramName = String.format(ATTRIBUTE_NAME, i + 1);
	        String paramValue = getParamValue(paramMap, paramName, "");
	        params.add(new Parameter(paramName, paramValue, null));
        	paramName = String.format(ATTRIBUTE_VALUE, i + 1);
	        paramValue = getParamValue(paramMap, paramName, "");
	        params.add(new Parameter(paramName, paramValue, null));
        }
        
        // Document group options appear only for Create, starting with "(None)", which is also
        // shown when the stored value is missing or empty, followed by every group the user
        // manager returns.
        if (CREATE.equals(formAction)) { 
        	params.add(new ParameterSpace(SECTION_MISC));
            List<String> documentGroupsList = new ArrayList<String>();
            String documentGroupValue = getParamValue(paramMap, PARAM_DOC_GROUP);
            
            documentGroupsList.add(DOC_GROUP_NONE);
            if ((documentGroupValue == null) || (documentGroupValue.equals(""))) {
                documentGroupValue = DOC_GROUP_NONE;
            }
        
            if (UPDATE.equalsIgnoreCase(formAction)) {
                documentGroupsList.add(0, DOC_GROUP_AS_IS);
            }
        
            DocumentGroup[] documentGroups = serviceLocator.getUserManager().retrieveDocumentGroups();
        
            for (DocumentGroup group : documentGroups) {
                documentGroupsList.add(group.getName());
            }
        
            Parameter documentGroup = new Parameter(PARAM_DOC_GROUP, documentGroupValue, "Sets the Document Group for the form");
            documentGroup.setParameterOptions(documentGroupsList.toArray(new String[documentGroupsList.size()]));
            params.add(documentGroup);
        
        }
        return (Parameter[]) params.toArray(new Parameter[params.size()]);
    }

    @Override
    public String[] getReturnParamNames() {
        // Lists the single key that execute puts into its returned map.
        return new String[] { RESULT_FORM_ID };
    }

    @Override
    public String getActionDescription() {
        return "Provides the ability to make changes to an existing form or create a new form.";
    }

    @Override
    public String getActionName() {
        return "UpdateForm";
    }

    /**
     * Called with the Spring context; both execute and getParameters dereference serviceLocator,
     * so they depend on this having run first.
     */
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        serviceLocator = new ServiceLocator(ctx);
    }
}
