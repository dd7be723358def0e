/*
 * Copies a source form's document group, settings, image, fields and value labels into a
 * destination form, then saves or publishes that form and returns its id. The destination is
 * either newly created from the source's template or an existing form loaded by id, depending on
 * the copy method. execute reads its collaborators from the service locator, so
 * setApplicationContext must have run first. getParameters builds the configuration fields,
 * showing the destination id only for the copy method under which execute reads it.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.FormUtils;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class copies data from a source form into either a new Form or an existing form based on the copy method.
 */
public class CopyFormAction extends ThreadedPublishAction implements ApplicationContextAware {
    
    /**
     * Parameter keys are shared by getParameters and execute, so renaming one changes which
     * configured value execute sees.
     */
    private static final String FORM_ID = "Form Id";
    private static final String DEST_FORM_ID = "To Form Id";
    private static final String SAVE_METHOD = "Save Method";
    private static final String COPY_METHOD = "Copy To";
    
    /**
     * Key under which execute returns the destination form id; getReturnParamNames advertises the
     * same key.
     */
    private static final String RESULT_FORM_ID = "formId";
    
    private static final String SAVE = "Save";
    private static final String PUBLISH = "Publish";
    
    private static final String NEW = "New Form";
    private static final String EXISTING = "Existing Form";
    private static final String[] COPY_OPTIONS = new String[]{NEW, EXISTING};
    private static final String[] SAVE_METHODS = new String[]{SAVE, PUBLISH};
    
    private ServiceLocator serviceLocator;
    
    public PublishActionReturn execute(HashMap paramMap, Form publishForm, String publishTemplateName, 
        Collection messages, PublishSession session) throws Exception {
        
        // Get the user id
        String userId = session.getReadOnlyValue("userId");
        
        // Get the form lifecycle wrapper
        FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
        
        // Get the template handler
        FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        
        // Get the source form
        Long formId = new Long(getParamValue(paramMap, FORM_ID));
        // The source is loaded read-only because it is only read from.
        Form srcForm = formLifecycle.loadFormReadOnly(formId, userId);
        // The source's template name is used only when a new destination form is built.
        String templateName = srcForm.getTemplateName();
        
        // Get the destination form
        FormImpl destForm = null;
        FormTemplate ftemplate = null;
        String copyMethod = getParamValue(paramMap, COPY_METHOD);
        String saveMethod = getParamValue(paramMap, SAVE_METHOD);
        
        // Any copy method other than "Existing Form", including a missing value, takes the
        // new-form branch.
        if (EXISTING.equals(copyMethod)) {
            // Load the form to which we are copying the data.
            Long destFormId = new Long(getParamValue(paramMap, DEST_FORM_ID));
            // The template is resolved from the destination's own template id and version, so the
            // value labels set later follow the destination's template rather than the source's.
            destForm = (FormImpl)formLifecycle.loadForm(destFormId, userId);
            ftemplate = templateHandler.loadFormTemplate(destForm.getTemplateId().longValue(), 
                                                      destForm.getTemplateVersion().longValue());
        } else {
            // Create a new form to receive the copied data.
            ftemplate = templateHandler.loadFormTemplate(templateName);
            destForm = new FormImpl(ftemplate);
            destForm.setFormEditor(FormEditor.WEB_FORM);
            // The new form is registered with the lifecycle for this user before any data is
            // copied into it, so both branches reach the copy steps with a loaded destination.
            formLifecycle.createAndLoadForm(destForm, userId);
        }
        
        // Copy document group, Settings, Image, Fields and Label values.
        destForm.setDocumentGroup(srcForm.getDocumentGroup());
        FormUtils.copyFormSettings(srcForm, destForm);
        FormUtils.copyFormImage(srcForm, destForm, serviceLocator);
        FormUtils.copyFormFields(srcForm, destForm, serviceLocator, userId, formLifecycle.getFormFileHandler());
        // Value labels are set after the fields are copied, using whichever template the chosen
        // branch resolved.
        FormUtils.setFieldValueLabels(destForm, ftemplate, serviceLocator);
        
        // Determine how to save this modified form.
        if (PUBLISH.equals(saveMethod)) {
            // Any save method other than "Publish", including a missing value, falls through to a
            // plain save.
            formLifecycle.publishForm(destForm, userId);
        } else {
            formLifecycle.saveForm(destForm, userId);
        }
        
        // return attributes
        HashMap returnValues = new HashMap();
        // The id is read only after the save or publish step and is returned as a string.
        returnValues.put(RESULT_FORM_ID, destForm.getId().toString());
        
        return new PublishActionReturn(returnValues);
    }
    
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        List params = new ArrayList();
        
        // Add form ID parameter
        params.add(new Parameter(FORM_ID, getParamValue(paramMap, FORM_ID, ""), null));
        
        // copy to dropdown
        String copyMethod = getParamValue(paramMap, COPY_METHOD, NEW);
        // Defaults to "New Form", so a fresh configuration starts without a destination id field.
        params.add(new Parameter(COPY_METHOD, copyMethod, null, COPY_OPTIONS, true));
        
        // Destination form ID
        if (EXISTING.equals(copyMethod)) {
            // This field appears only for "Existing Form", matching execute, which reads the
            // destination id only in that case.
            params.add(new Parameter(DEST_FORM_ID, getParamValue(paramMap, DEST_FORM_ID, ""), null));
        }
        
        // Save method dropdown
        params.add(new Parameter(SAVE_METHOD, getParamValue(paramMap, SAVE_METHOD, SAVE), null, SAVE_METHODS));
        
        return (Parameter[]) params.toArray(new Parameter[params.size()]);
    }
    
    public String[] getReturnParamNames() {
        return new String[]{RESULT_FORM_ID};
    }
    
    public String getActionDescription() {
        return "Copy the contents of one form to another form.";
    }
    
    public String getActionName() {
        return "CopyForm";
    }
    
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        // execute relies on this locator, so the container must call this before the action runs.
        serviceLocator = new ServiceLocator(ctx);
    }
}
