/* Stand-in for the TDES server's form store: forms kept in memory by id, copied on load and store. */
package com.pellarex.tdes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.dao.DataRetrievalFailureException;

public class FormHandler {
    private final Map<Long, FormImpl> forms = new LinkedHashMap<Long, FormImpl>();
    private long nextId = 1;

    public synchronized Form loadForm(Long id) {
        FormImpl form = forms.get(id);
        if (form == null) {
            throw new DataRetrievalFailureException("No form with id [" + id + "]");
        }
        return new FormImpl(form);
    }

    /** Stores a copy and raises the form's version; a form without an id gets the next one. */
    public synchronized void storeForm(Form form) {
        FormImpl formImpl = (FormImpl) form;
        if (formImpl.getId() == null) {
            formImpl.setId(nextId++);
        }
        formImpl.setVersion(formImpl.getVersion() == null ? 1L : formImpl.getVersion() + 1);
        forms.put(formImpl.getId(), new FormImpl(formImpl));
    }

    public synchronized void deleteForm(Long id) {
        if (forms.remove(id) == null) {
            throw new DataRetrievalFailureException("No form with id [" + id + "]");
        }
    }
}
