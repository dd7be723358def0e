/*
 * A publish action that moves a stored form onto the published version of its template. It loads
 * the form and scans the template list for the first entry whose id equals the form's template id.
 * It then sets that entry's published version on the form and saves it. Both the original and new
 * versions are returned as strings under the names getReturnParamNames lists. When the requested
 * form is the one being published, loading and storing go through the form handler; otherwise they
 * go through the lifecycle wrapper with the session's user id.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
* Publish action to update a form to the most current template version
* 
*/
public class UpdateTemplateVersionAction extends ThreadedPublishAction implements
													ApplicationContextAware {

	private ServiceLocator serviceLocator;
	
	protected static transient Logger logger = Logger.getLogger(UpdateTemplateVersionAction.class);

	private static final String PARAM_FORM_ID = "Form Id";
	private static final String RETURN_VERSION = "updatedVersion";
	private static final String RETURN_ORIG_VERSION = "originalVersion";
	
    public PublishActionReturn execute(HashMap paramMap, Form publishedForm, String templateName,  Collection messages, PublishSession session) throws Exception
    {
    	// A missing Form Id defaults to "0"; a non-numeric value makes the Long constructor throw
    	// NumberFormatException.
    	Long formId = new Long(getParamValue(paramMap, PARAM_FORM_ID, "0"));
        FormImpl form = null;
        String userId = session.getReadOnlyValue("userId");
        
        // -1 marks "no matching template yet"; the check after the scan relies on it.
        Long newTemplateVersion = -1L;
        Long origTemplateVersion = -1L;
        
        FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
        FormHandler formHandler = serviceLocator.getFormHandler();
        FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
    	
    	// The same test is repeated at save time, so a form is always stored through the same
    	// service that loaded it.
    	if (formId.equals(publishedForm.getId())) {
    		form = (FormImpl) formHandler.loadForm(formId);
    	}
    	else {
    		form = (FormImpl) formLifecycle.loadForm(formId, userId);
    	}
		// Captured before the version changes so it can be logged and returned afterwards.
		origTemplateVersion = form.getTemplateVersion();
        messages.add("Form loaded - id: [" + form.getId() + "] version: [" + 
        				origTemplateVersion + "]");
        logger.debug("UpdateTemplateVersion - Form loaded - id: [" + form.getId() + "] version: [" +
				origTemplateVersion + "]");
    	
	    //search through all templates and match to one that has same id as our form's template id
	    FormTemplateDesc[] templateList = templateHandler.loadFormTemplateList();
	    
	    if (templateList == null) {
	    	throw new Exception("No templates found");
	    }

	    // The first template whose id matches wins; later entries are not examined.
	    for (int i=0; i<templateList.length; i++) {
            
            FormTemplateDesc templateDesc = templateList[i];                       
            if (form.getTemplateId().equals(templateDesc.getId())) {
            	logger.debug("found a template match (form [" + form.getTemplateId() + 
            					"] = template [" + templateDesc.getId() + "])");
            	newTemplateVersion = templateDesc.getPublishedVersion();
            	logger.debug("published version: " + templateDesc.getPublishedVersion());
            	break;
            }
            
	    }
	    
	    // When no template matches, the sentinel is still -1 and the action fails before the form
	    // is changed or saved.
	    if (newTemplateVersion.longValue() == -1) {
	    	throw new Exception("Template was not found [" + form.getTemplateId() +"]");
	    }

	    //assign the new template version to the loaded form
	    form.setTemplateVersion(newTemplateVersion);
        
	    //save the form
    	if (formId.equals(publishedForm.getId())) {		    
    		formHandler.storeForm(form);
    	}
    	else {		    
		    formLifecycle.saveForm(form, userId);
    	}
	    messages.add("Form id [" + form.getId() + "] saved with version: [" + 
				form.getTemplateVersion() + "]");
	    logger.info("UpdateTemplateVersionAction - Form id [" + form.getId() + "]" +
	    		" was version [" + origTemplateVersion.toString() + "] saved with version: [" + 
	    				form.getTemplateVersion() + "]");

    	//return the updated and original template versions
        HashMap<String, Object> results = new HashMap<String, Object>();
        // Values are stored as strings under the keys that getReturnParamNames reports.
        results.put(RETURN_VERSION, newTemplateVersion.toString());
        results.put(RETURN_ORIG_VERSION, origTemplateVersion.toString());
		
        return new PublishActionReturn(results);
    }

    public Parameter[] getParameters(HashMap paramMap) throws Exception
    {
        List params = new ArrayList();
        // Only the form id is asked for; the target version is always taken from the template
        // list.
        String formId = getParamValue(paramMap, PARAM_FORM_ID);
        params.add(new Parameter(PARAM_FORM_ID, formId, null));

		return (Parameter[])params.toArray(new Parameter[params.size()]);
    }
    
    public String[] getReturnParamNames() {
    	return new String[] { RETURN_VERSION, RETURN_ORIG_VERSION };
    }

    public String getActionDescription()
    {
        return "Updates an existing form to the latest template version";
    }

    public String getActionName() {
        return "UpdateTemplateVersion";
    }	

	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		this.serviceLocator = new ServiceLocator(ctx);
		
	}	

}
