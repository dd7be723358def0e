/* Stand-in for the TDES server's publisher, which would run the form's publish script; here it records the publish. */
package com.pellarex.tdes.handlers.publisher.delegate;

import com.pellarex.tdes.Form;

import java.util.ArrayList;
import java.util.List;

public class DelegatingPublisher {
    private final List<Long> publishedFormIds = new ArrayList<Long>();

    public synchronized void publish(Form form, String user) {
        publishedFormIds.add(form.getId());
        System.out.println("[server] published form [" + form.getId() + "] version [" + form.getVersion() + "] for [" + user + "]");
    }

    /** The ids of the forms published, in order. */
    public synchronized List<Long> getPublishedFormIds() {
        return new ArrayList<Long>(publishedFormIds);
    }
}
