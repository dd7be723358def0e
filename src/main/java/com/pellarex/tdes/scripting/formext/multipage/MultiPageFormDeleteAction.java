package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.ThreadedPublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;

/**
 * An action that will allow the user to delete a multi-page form as a group. Failure to
 * supply a valid form ID will result in an exception. 
 */
public class MultiPageFormDeleteAction extends ThreadedPublishAction implements ApplicationContextAware {
    /**
     * These names must match those used by the other multi-page actions.
     */
    public static final String PARAM_FORM_ID = "Form Id";
    public static final String PAGE_MAP = "pageMap";

    private FormHandler formHandler;

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishAction#execute(java.util.HashMap, com.pellarex.tdes.Form, java.lang.String, java.util.Collection)
     */
    public PublishActionReturn execute(HashMap paramMap, Form form, String templateName,
                                       Collection messages,PublishSession session) throws Exception {
        /* Get the supplied form ID */
        Long formId = Long.valueOf(getParamValue(paramMap, PARAM_FORM_ID));

        /* Attempt to delete the pages of the group found from the given form */
        try {
            // Load the form to read its page map
            Form pageForm = this.formHandler.loadForm(formId);
            // The cast requires the form handler to return FormImpl instances, since attributes
            // are read through that class.
            FormImpl pageFormImpl = (FormImpl) pageForm;
            /* Get the pageMap value - look for an attribute first, a field second */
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
            messages.add("Found page map with value of [" + pageMap + "].");

            /* Determine the number of forms from the page map */
            FormPage[] pages = FormPage.parsePageMap(pageMap);
            // The starting form is normally one of these pages, so it is deleted along with the
            // others.
            messages.add("Found [" + pages.length + "] pages to be deleted.");
            /* Now drop the forms - note, this does NOT delete the pageMap value on the current form */
            for (int i = 0; i < pages.length; i++) {
                Long pageFormId = pages[i].getFormId();
                messages.add("Deleting form with id of [" + pageFormId + "]");
                try {
                    this.formHandler.deleteForm(pageFormId);
                }
                catch (DataAccessException e) {
                    // Reported and skipped, so already-deleted pages do not abort a repeated group
                    // delete.
                    messages.add("No form found with ID[" + pageFormId + "]");
                }
            }
        }
        catch (DataAccessException e) {
            // A starting form that cannot be loaded ends the action quietly with a message, and
            // nothing is deleted.
            messages.add("No form found with ID[" + formId + "]");
        }

        // There are no return values; results are reported only through the messages collection.
        return null;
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
     * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionDescription()
     */
    public String getActionDescription() {
        return "Deletes all of the elements of a multipage form";
    }

    /**
     * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionName()
     */
    public String getActionName() {
        return "MultiPageFormDelete";
    }

    /***
     * Sets the property dependencies needed by the application context.
     *
     * @param formHandler the form handler used to get to the forms.
     */
    public void setFormHandler(FormHandler formHandler) {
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

    /**
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        ServiceLocator locator = new ServiceLocator(context);
        this.setFormHandler(locator.getFormHandler());
    }
}
