/* Stand-in for the TDES server's store of form file records, kept by media id. */
package com.pellarex.tdes;

import java.util.HashMap;
import java.util.Map;

public class FormFileHandler {
    private final Map<String, FormFileImpl> formFiles = new HashMap<String, FormFileImpl>();

    public synchronized void createFormFileAssociateForm(FormFileImpl formFile, String fieldPath, Form form) {
        formFile.setFieldId(fieldPath);
        formFiles.put(formFile.getMediaId(), formFile);
    }

    /** The record of the file with this media id, or null. */
    public synchronized FormFileImpl getFormFileByMediaId(String mediaId) {
        return formFiles.get(mediaId);
    }
}
