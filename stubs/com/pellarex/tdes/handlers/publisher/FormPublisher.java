/* Stand-in for the TDES server's synchronous publisher: stores the form, then publishes it. */
package com.pellarex.tdes.handlers.publisher;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;

public class FormPublisher {
    private final FormHandler formHandler;
    private final DelegatingPublisher publisher;

    public FormPublisher(FormHandler formHandler, DelegatingPublisher publisher, PublisherDao publisherDao) {
        this.formHandler = formHandler;
        this.publisher = publisher;
    }

    public void publish(Form form, String user) {
        formHandler.storeForm(form);
        publisher.publish(form, user);
    }
}
