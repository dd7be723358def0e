package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This action retrieves the value of a form attribute. If a "Form Id" is given, that form is loaded read-only;
 * otherwise, leaving the "Form Id" blank will result in retrieving the form attributes of the currently loaded form.
 * A missing attribute is returned as an empty string.
 */
public class GetFormAttributeAction extends ThreadedPublishAction implements ApplicationContextAware {
    
    private static final String FORM_ID = "Form Id";
    private static final String NAME = "Attribute Name";
    private static final String VALUE = "Attribute Value";
    
    private static final String RETURN_VALUE = "value";
    
    private ServiceLocator serviceLocator;
        

    public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages,
        PublishSession session) throws Exception {
                
        String attributeValue = null;

        // Get the user id
        String userId = session.getReadOnlyValue("userId");
        
        // Load the attribute name param
        String attributeName = getParamValue(paramMap, NAME, "");
        // A blank or whitespace-only attribute name is rejected before any form is loaded.
        if ("".equals(attributeName.trim())) {
            throw new Exception("No attribute name specified.");
        }
        
        String formId = getParamValue(paramMap, FORM_ID, "");
        // A blank or whitespace-only form id means the form being published is used, and a
        // non-blank id must parse as a Long.
        if (!"".equals(formId.trim())) {
            // Load another form
            Long id = new Long(formId);
            FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
            // The other form is only read, so it is loaded read-only.
            Form remoteForm = formLifecycle.loadFormReadOnly(id, userId);
            attributeValue = ((FormImpl)remoteForm).getFormAttribute(attributeName);
        } else {
            // Use provided form
            FormImpl formImpl = (FormImpl)form;
            attributeValue = formImpl.getFormAttribute(attributeName);
        }
        // A missing attribute comes back as an empty string, so callers never receive null.
        if (attributeValue == null) {
            attributeValue = "";
        }
        
        // Add messages for each parameter
        messages.add("Form Id=["+formId+"]");
        messages.add("Attribute Name=["+attributeName+"]");
        messages.add("Attribute Value=["+attributeValue+"]");
        
        // Setup the return value
        HashMap returnValues = new HashMap();
        returnValues.put(RETURN_VALUE, attributeValue);
      
        return new PublishActionReturn(returnValues);
        
    } // end method


    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        
        // Add form ID parameter
        Parameter formId = new Parameter(FORM_ID, getParamValue(paramMap, FORM_ID, ""), 
            "Leave this field blank to use the current form.");
        
        // Add attribute name
        Parameter attribute = new Parameter(NAME, getParamValue(paramMap, NAME, ""), null);
        
        // The "Attribute Value" constant is not offered as a parameter; the result comes back
        // under "value".
        return new Parameter[]{formId, attribute};
        
    } // end method


    public String[] getReturnParamNames() {
        return new String[]{RETURN_VALUE};
    } // end method


    public String getActionDescription() {
        return "Returns the value of a specified form attribute.";
    } // end method


    public String getActionName() {
        return "GetFormAttribute";
    }
    
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        serviceLocator = new ServiceLocator(ctx);
    }
    
} // end class
