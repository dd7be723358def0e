/* Stand-in for the remote TDES client's form calls, served by the remote stand-in server. */
package com.pellarex.tdes.client.form;

import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.standin.StandInServer;

public class FormClient {
    private final StandInServer remote;

    public FormClient(StandInServer remote) {
        this.remote = remote;
    }

    public FormTemplateDesc[] getTemplates() {
        com.pellarex.tdes.FormTemplateDesc[] templates = remote.templateHandler.loadFormTemplateList();
        FormTemplateDesc[] descs = new FormTemplateDesc[templates.length];
        for (int i = 0; i < templates.length; i++) {
            descs[i] = new FormTemplateDesc(templates[i].getName());
        }
        return descs;
    }

    public DocumentGroup[] getDocumentGroups() {
        com.pellarex.security.DocumentGroup[] groups = remote.userManager.retrieveDocumentGroups();
        DocumentGroup[] clientGroups = new DocumentGroup[groups.length];
        for (int i = 0; i < groups.length; i++) {
            clientGroups[i] = new DocumentGroup(groups[i].getName());
        }
        return clientGroups;
    }

    public Form getForm(Long id) {
        return new Form((FormImpl) remote.formHandler.loadForm(id));
    }

    /** A new web form from the published template; it gets its id when saved. */
    public Form createForm(String templateName) {
        FormImpl form = new FormImpl(remote.templateHandler.loadFormTemplate(templateName));
        form.setFormEditor(FormEditor.WEB_FORM);
        return new Form(form);
    }

    /** A new form over an image, for data entry. */
    public Form createForm(String templateName, String mediaId) {
        Form form = createForm(templateName);
        remote.imageHandler.loadImage(mediaId);
        form.getForm().setImageId(mediaId);
        form.getForm().setFormEditor(FormEditor.DATA_ENTRY_CONTROL);
        return form;
    }

    public void saveForm(Form form) {
        remote.formHandler.storeForm(form.getForm());
    }

    public void publishForm(Form form) {
        remote.lifecycle.publishForm(form.getForm(), "dataEntryClient");
    }
}
