package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.scripting.formext.SimplePublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An action that will return the form count value for the multi-page form.
 */
public class MultiPageFormCountAction extends SimplePublishAction implements ApplicationContextAware {
    /**
     * These parameter and attribute names must match those used by the other multi-page actions.
     */
    public static final String PARAM_FORM_ID = "Form Id";
    public static final String PAGE_MAP = "pageMap";
    public static final String RETURN_COUNT = "Count";

    private FormHandler formHandler;

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishAction#execute(java.util.HashMap, com.pellarex.tdes.Form, java.lang.String, java.util.Collection)
     */
    public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages)
            throws Exception {
        /* Get the supplied form ID */
        Long formId = Long.valueOf(getParamValue(paramMap, PARAM_FORM_ID));

        /* Get the page map value - look for an attribute first, a field second */
        Form pageForm = this.formHandler.loadForm(formId);
        // The cast requires the form handler to return FormImpl instances, since attributes are
        // read through that class.
        FormImpl pageFormImpl = (FormImpl) pageForm;
        String pageMap = pageFormImpl.getFormAttribute(PAGE_MAP);
        // The attribute takes precedence; the hidden field is read only when the attribute is
        // missing or empty.
        if (pageMap == null || "".equals(pageMap)) {
            FormField formField = pageForm.getField(PAGE_MAP);
            if (formField == null) {
                throw new Exception("Missing required attribute (or hidden field): " + PAGE_MAP);
            }
            else {
                pageMap = formField.getValue();
            }
        }
        // The raw map is echoed to the messages so a wrong count can be traced back to the stored
        // value.
        messages.add("Found page map with value of [" + pageMap + "].");

        /* Determine the number of forms from the page map */
        FormPage[] pages = FormPage.parsePageMap(pageMap);

        /* Return the results */
        HashMap results = new HashMap();
        // The count is returned as a string under "Count". For example, a map with three page
        // entries gives "3".
        results.put(RETURN_COUNT, Integer.toString(pages.length));
        return new PublishActionReturn(results);
    }

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishAction#getParameters(java.util.HashMap)
     */
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        // Any form of the group works, because every page carries the same page map.
        Parameter formId = new Parameter(PARAM_FORM_ID, getParamValue(paramMap, PARAM_FORM_ID),
                "The id of one of the forms in the multipage form.");

        return new Parameter[] {formId};
    }

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionName()
     */
    public String getActionName() {
        return "MultiPageFormCount";
    }

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionDescription()
     */
    public String getActionDescription() {
        return "Returns the number of pages in the multipage form.";
    }

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishAction#getReturnParamNames()
     */
    public String[] getReturnParamNames() {
        // This must list the same key that execute puts into its results.
        return new String[] {RETURN_COUNT};
    }

    /**
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        ServiceLocator locator = new ServiceLocator(context);
        // The handler is taken from the Spring context at wiring time, so execute must not run
        // before this call.
        this.setFormHandler(locator.getFormHandler());
    }

    /***
     * Sets the property dependencies needed by the application context.
     *
     * @param formHandler the form handler used to get to the forms.
     */
    public void setFormHandler(FormHandler formHandler) {
        // Also usable directly, for example to supply a different handler without a context.
        this.formHandler = formHandler;
    }

    /**
     * Returns the form handler used to load the forms that belong to the multi-page list
     *
     * @return a reference to the form handler
     */
    FormHandler getFormHandler() {
        return this.formHandler;
    }
}
