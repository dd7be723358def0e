/*
 * Sets one named attribute on a stored form. execute reads the Form Id, Attribute Name and
 * Attribute Value parameters and logs all three. It then loads the form through the FormHandler
 * from serviceLocator, sets the attribute and stores the form again. A blank id targets the form
 * being published. serviceLocator is built in setApplicationContext, which must run before
 * execute.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SetFormAttributeAction extends ThreadedPublishAction implements ApplicationContextAware {

    private static final String FORM_ID = "Form Id";
    private static final String NAME = "Attribute Name";
    private static final String VALUE = "Attribute Value";

    private ServiceLocator serviceLocator;
    
    @Override
    public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages, PublishSession session) throws Exception {

        // Trimmed so that an id of only spaces counts as blank and selects the current form.
        String formIdStr = getParamValue(paramMap,FORM_ID,"").trim();
        String name = getParamValue(paramMap,NAME,"");
        String value = getParamValue(paramMap,VALUE,"");

        messages.add("Form Id=[" + formIdStr + "]");
        messages.add("Attribute Name=[" + name + "]");
        messages.add("Attribute Value=[" + value + "]");
    
        // The blank test trims the name, but the untrimmed name is what gets stored.
        if ("".equals(name.trim())) {
            throw new Exception("Attribute Name cannot be blank");
        }
        
        Long formId = null;
        if (!"".equals(formIdStr)) {
            // A non-numeric id throws NumberFormatException before the form is loaded.
            formId = new Long(formIdStr);
        } else {
            formId = form.getId();
        }
        
        FormHandler formHandler = serviceLocator.getFormHandler();
        // The cast is needed because setFormAttribute is called on FormImpl; any other Form type
        // throws ClassCastException.
        FormImpl f = (FormImpl) formHandler.loadForm(formId);
        f.setFormAttribute(name, value);
        // The attribute change only persists once the form is stored here.
        formHandler.storeForm(f);
        
        // Null return: the action exposes no return values.
        return null;
    
    }

    @Override
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        
        Parameter formId = new Parameter(FORM_ID, getParamValue(paramMap,FORM_ID,""), "Leave this field blank to use the current form.");
        Parameter name = new Parameter(NAME, getParamValue(paramMap,NAME,""), null);
        Parameter value = new Parameter(VALUE, getParamValue(paramMap,VALUE,""), null);
        
        return new Parameter[] { formId, name, value };
    
    }

    @Override
    public String getActionDescription() {
        return "Sets the value of a specified form attribute.";
    }

    @Override
    public String getActionName() {
        return "SetFormAttribute";
    }
    
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        serviceLocator = new ServiceLocator(ctx);
    }

}
