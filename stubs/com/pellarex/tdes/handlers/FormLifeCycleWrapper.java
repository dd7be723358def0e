/* Stand-in for the TDES server's form life cycle, over its form store and publisher. */
package com.pellarex.tdes.handlers;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormFileHandler;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;

public class FormLifeCycleWrapper {
    private final FormHandler formHandler;
    private final FormFileHandler formFileHandler;
    private final DelegatingPublisher publisher;

    public FormLifeCycleWrapper(FormHandler formHandler, FormFileHandler formFileHandler, DelegatingPublisher publisher) {
        this.formHandler = formHandler;
        this.formFileHandler = formFileHandler;
        this.publisher = publisher;
    }

    public Form loadForm(Long id, String user) {
        return formHandler.loadForm(id);
    }

    public Form loadFormReadOnly(Long id, String user) {
        return formHandler.loadForm(id);
    }

    /** Stores the form as a new one, giving the passed form its new id. */
    public void createForm(Form form, String user) {
        ((FormImpl) form).setId(null);
        ((FormImpl) form).setVersion(null);
        formHandler.storeForm(form);
    }

    public Form createAndLoadForm(Form form, String user) {
        createForm(form, user);
        return formHandler.loadForm(form.getId());
    }

    public void saveForm(Form form, String user) {
        formHandler.storeForm(form);
    }

    public void publishForm(Form form, String user) {
        formHandler.storeForm(form);
        publisher.publish(form, user);
    }

    public Form saveFormForSynchronousPublish(Form form, String user) {
        formHandler.storeForm(form);
        return formHandler.loadForm(form.getId());
    }

    public void deleteForm(Long id, String user) {
        formHandler.deleteForm(id);
    }

    public FormFileHandler getFormFileHandler() {
        return formFileHandler;
    }
}
