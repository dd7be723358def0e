package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.cms.ContentManagementService;
import com.pellarex.tdes.cms.Document;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;

/**
 * Publish action that deletes a document, form or media object, optionally with its linked form
 * and media; missing objects are logged and only rethrown when "Fail if Object not found" is Yes.
 */
public class RemoveTDESObjectAction extends ThreadedPublishAction implements ApplicationContextAware {

    // static field names
    
    public static final String OBJECT_TYPE = "Object Type";
    public static final String DOCUMENT = "Document";
    public static final String FORM = "Form";
    public static final String MEDIA = "Media";

    public static final String DOCUMENT_ID = "Document Id";
    public static final String FORM_ID = "Form Id";
    public static final String MEDIA_ID = "Media Id";
    
    public static final String YES = "Yes";
    public static final String NO = "No";

    public static final String REMOVE_FORM = "Remove Form";
    public static final String REMOVE_MEDIA = "Remove Media";
    public static final String FAIL_ON_MISSING_OBJECT = "Fail if Object not found";

    public static final String[] OBJECT_TYPES = {FORM, DOCUMENT, MEDIA};
    public static final String[] YES_NO = {YES, NO};

    public static final String REMOVE_FORM_DETAIL = "This will remove the form associated with the specified document, if present.";
    public static final String REMOVE_MEDIA_DETAIL = "This will remove the media associated with the specified form or document, if present.";
    
    //objects we require
    private ServiceLocator serviceLocator;
    
    
    @Override
    public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages, PublishSession session) throws Exception {
        
        //get userId from the PublishSession
        String userId = session.getReadOnlyValue("userId");
        
        //get the object type to remove
        String objectType = getParamValue(paramMap,OBJECT_TYPE);
        //check fail if not found parameter value and put into boolean
        boolean failOnMissingObject = YES.equals(getParamValue(paramMap,FAIL_ON_MISSING_OBJECT));
        
        //if removing a document
        if (DOCUMENT.equals(objectType)) {
            
            //get the document id parameter as a Long
            Long documentId = new Long(getParamValue(paramMap,DOCUMENT_ID,"-1"));
            
            //get values for indicating whether form and/or media associated with document should be removed
            String removeForm = getParamValue(paramMap,REMOVE_FORM);
            // Only the exact value "Yes" turns removal on; any other value leaves the linked form
            // or media in place.
            String removeMedia = getParamValue(paramMap,REMOVE_MEDIA);
            
            //remove the document
            removeDocument(documentId, YES.equals(removeForm), YES.equals(removeMedia),messages, userId,failOnMissingObject);
            
        //if removing a form
        } else if (FORM.equals(objectType)) {
            
            //get the form id parameter as a Long
            Long formId = new Long(getParamValue(paramMap,FORM_ID,"-1"));
            
            //get value for indicating whether media associated with form should be removed
            String removeMedia = getParamValue(paramMap,REMOVE_MEDIA);
            
            //remove the form
            removeForm(formId, YES.equals(removeMedia), messages, userId,failOnMissingObject);
            
        //if removing a media object    
        } else if (MEDIA.equals(objectType)) {
            
            //get the media id parameter as String
            String mediaId = getParamValue(paramMap,MEDIA_ID,"-1");
            
            //remove the media
            removeMedia(mediaId, messages,failOnMissingObject);
            
        } else {
            
            //throw UnsupportedOperationException to indicate unsupported object type
            throw new UnsupportedOperationException("[" + objectType + "] is not a TDES Object type that can be removed by this action");
            
        }        
        // Nothing is returned, so this action offers no return values to later steps.
        return null;
    }

    /**
     * Removes the document.
     * 
     * @param documentId the id of the document to remove
     * @param removeForm whether to remove the form associated with the document
     * @param removeMedia whether to remove the media associated with the document or associated form
     * @param messages the messages log
     */
    void removeDocument(Long documentId, boolean removeForm, boolean removeMedia, Collection messages, String userId, boolean failOnMissingObject) throws Exception {
        messages.add("Document ID: [" + documentId + "]");
        // Ids below 1, including the -1 default for a missing parameter, are skipped silently
        // without a message.
        if (documentId != null && documentId >= 1) {
            ContentManagementService cms = serviceLocator.getContentManagementService();
            try {
                Document document = cms.getDocument(documentId);

                if (removeForm) {
                    // The document's media id is passed down so the form does not have to be
                    // loaded just to find it.
                    removeForm(document.getFormId(), removeMedia, document.getMediaId(), messages, userId,failOnMissingObject);
                } else if (removeMedia) {
                    removeMedia(document.getMediaId(), messages,failOnMissingObject);
                }

                // The document itself is deleted last, after its form and media.
                cms.deleteDocument(documentId);
            } catch (DataAccessException e) {
                messages.add("Document with ID[" + documentId + "] not found!");
                // A DataAccessException from any step, including a nested form or media removal,
                // lands here and is logged as the document being missing.
                if(failOnMissingObject) throw e;
            }    
        }
    }
    
    /**
     * Removes the form.
     * 
     * @param formId the id of the form to remove
     * @param removeMedia whether to remove media associated with the form
     * @param messages the messages log
     */
    void removeForm(Long formId, boolean removeMedia, Collection messages, String userId,boolean failOnMissingObject) throws Exception {
        // Passing null as the media id makes the other overload load the form to find its image id
        // when media is to be removed.
        removeForm(formId, removeMedia, null, messages, userId,failOnMissingObject);
    }
    
    /**
     * Removes the form.
     * 
     * @param formId the id of the form to remove
     * @param removeMedia whether to remove media associated with the form
     * @param mediaId the id of the media object associated with the form
     * @param messages the messages log
     */
    void removeForm(Long formId, boolean removeMedia, String mediaId, Collection messages, String userId,boolean failOnMissingObject) throws Exception {
        messages.add("Form ID: [" + formId + "]");

        FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();

        //if no media id but want to remove media, load form and get media id
        if (mediaId == null && removeMedia) {
            try {
                Form form = formLifecycle.loadFormReadOnly(formId, userId);
                mediaId = form.getImageId();
            } catch (DataAccessException e) {
                messages.add("Form with ID[" + formId + "] not found!");
                if(failOnMissingObject) throw e;
            }
        }

        //want to remove media and is media to remove: remove media
        if (removeMedia && mediaId != null) {
            removeMedia(mediaId, messages,failOnMissingObject);
        }
    
        //if form id is not null and greater than 0
        if (formId != null && formId > 0) {
            //delete the form
            try {
                formLifecycle.deleteForm(formId, userId);
            } catch (DataAccessException e) {
                messages.add("Form with ID[" + formId + "] not found!");
                if(failOnMissingObject) throw e;
            }    
        } else {
            messages.add("Removal of form with ID[" + formId + "] did not complete.  Reason is ID was null or ID less than equal to 0");
        }
    }

    /**
     * Removes the media.
     * 
     * @param mediaId the id of the media to remove
     * @param messages the messages log
     */
    void removeMedia(String mediaId, Collection messages,boolean failOnMissingObject) throws Exception {
        messages.add("Media ID: [" + mediaId + "]");
        // Null, empty and "-1", the default for a missing parameter, all mean there is nothing to
        // delete.
        if (mediaId != null && !"-1".equals(mediaId) && !"".equals(mediaId)) {
            //delete the media
            ImageHandler imageHandler = serviceLocator.getImageHandler();
            try {
                imageHandler.deleteImage(mediaId);
            } catch (DataAccessException e) {
                messages.add("Media with ID[" + mediaId + "] not found!");
                if(failOnMissingObject) throw e;
            } catch (NullPointerException npe) {
                // Assumes a non-null message; an exception without a message causes a new
                // NullPointerException here.
                if(npe.getMessage().contains("attempted to delete null")){
                    messages.add("Media with ID[" + mediaId + "] not found!");
                    if(failOnMissingObject) throw npe;
                } else {
                    throw npe;
                }
            } catch (RuntimeException rte) {
                // Same reliance on message text as above: a RuntimeException with no message fails
                // here.
                if(rte.getMessage().contains("(file does not exist)")){
                    messages.add("Media with ID[" + mediaId + "] not found!");
                    if(failOnMissingObject) throw rte;
                } else {
                    throw rte;
                }
            }
        } else {
            messages.add("Media ID is nothing.  Nothing to remove.");
        }
    }
    
    /**
     * Gets the public parameters that this action takes.  Includes
     * Object Type which indicates the type of TDES object (form, media, document)
     * that will be removed.
     */
    @Override
    public Parameter[] getParameters(HashMap paramMap) throws Exception {

        List<Parameter> params = new ArrayList<Parameter>();
        
        // Form is the default type, and each type lists only the parameters that execute reads for
        // it.
        String objectType = getParamValue(paramMap,OBJECT_TYPE, FORM);
        params.add(new Parameter(OBJECT_TYPE, objectType, null, OBJECT_TYPES, true));
        
        //document is the object type
        if (DOCUMENT.equals(objectType)) {
            
            //get document id
            String documentId = getParamValue(paramMap,DOCUMENT_ID, "");
            params.add(new Parameter(DOCUMENT_ID, documentId, null));
            
            //get remove form parameter
            String removeForm = getParamValue(paramMap,REMOVE_FORM, YES);
            params.add(new Parameter(REMOVE_FORM, removeForm, REMOVE_FORM_DETAIL, YES_NO));
            
            //get remove media parameter
            String removeMedia = getParamValue(paramMap,REMOVE_MEDIA, YES);
            params.add(new Parameter(REMOVE_MEDIA, removeMedia, REMOVE_MEDIA_DETAIL, YES_NO));  
            
            //get fail of object is missing parameter
            String failIfObjectMissing = getParamValue(paramMap,FAIL_ON_MISSING_OBJECT, YES);
            params.add(new Parameter(FAIL_ON_MISSING_OBJECT, failIfObjectMissing, null, YES_NO));
        
        //form is the object type            
        } else if (FORM.equals(objectType)) {
            
            //get form id
            String formId = getParamValue(paramMap,FORM_ID, "");
            params.add(new Parameter(FORM_ID, formId, null));
            
            //get remove media parameter
            String removeMedia = getParamValue(paramMap,REMOVE_MEDIA, YES);
            params.add(new Parameter(REMOVE_MEDIA, removeMedia, REMOVE_MEDIA_DETAIL, YES_NO));
            
            //get fail of object is missing parameter
            String failIfObjectMissing = getParamValue(paramMap,FAIL_ON_MISSING_OBJECT, YES);
            params.add(new Parameter(FAIL_ON_MISSING_OBJECT, failIfObjectMissing, null, YES_NO));
            
        //media is the object type    
        } else if (MEDIA.equals(objectType)) {
            
            //get media id            
            String mediaId = getParamValue(paramMap,MEDIA_ID, "");
            params.add(new Parameter(MEDIA_ID, mediaId, null));
            
            //get fail of object is missing parameter
            String failIfObjectMissing = getParamValue(paramMap,FAIL_ON_MISSING_OBJECT, NO);
            params.add(new Parameter(FAIL_ON_MISSING_OBJECT, failIfObjectMissing, null, YES_NO));            
        }

        return params.toArray(new Parameter[params.size()]);
        
    }

    @Override
    public String getActionDescription() {
        return "Removes a TDES Object (Document, Form, or Media) from the system.";
    }

    @Override
    public String getActionName() {
        return "RemoveTDESObject";
    }
    
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        // Services are looked up through the Spring context given here; execute relies on this
        // running first.
        serviceLocator = new ServiceLocator(ctx);
    }
}
