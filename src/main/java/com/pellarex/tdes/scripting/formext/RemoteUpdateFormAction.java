/*
 * Creates or loads a form on a remote instance through getTdesClient(), fills its fields from
 * prefixed parameters, then saves or publishes it and returns its id under "formId". In execute,
 * Create builds the form from a template. It can first upload a supplied file as media and pass
 * that media's id to createForm. Update loads an existing form by id. Every parameter is then
 * scanned, and each non-empty prefixed value is copied into the matching field. getParameters
 * builds the wizard list. It includes one parameter per field of a form created from the chosen
 * template, each named through the same ParameterPrefix instance that execute uses to recognise
 * and strip those names.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.Image;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.client.form.DocumentGroup;
import com.pellarex.tdes.client.form.FormField;
import com.pellarex.tdes.client.form.FormTemplateDesc;
import com.pellarex.tdes.client.media.Media;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.ParameterSpace;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.scripting.formext.util.ParameterPrefix;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RemoteUpdateFormAction extends RemoteFormAction {

    private static final String TEMPLATE = "Template";

    private static final String FORM_ACTION = "Action";

    private static final String SAVE_METHOD = "Save Method";

    private static final String FORM_ID = "Form Id";

    private static final String ASSOCIATE_IMAGE = "Associate Image";

    private static final String IMAGE = "Image";

    /**
     * Section heading for the miscellaneous form settings in the wizard's parameter list.
     */
    private static final String SECTION_MISC = "Form Misc Settings";
    
    private static final String PARAM_DOC_GROUP = "Document Group";

    private static final String DOC_GROUP_NONE = "(None)";

    private static final String DOC_GROUP_AS_IS = "-- Leave Document Group as-is --";
    
    private static final String RESULT_FORM_ID = "formId";
    
    
    private static final String CREATE = "Create";

    private static final String UPDATE = "Update";

    private static final String SAVE = "Save";

    private static final String PUBLISH = "Publish";

    /**
     * Options for the Action parameter; getParameters shows Create when nothing is chosen yet.
     */
    private static final String[] FORM_ACTIONS = { CREATE,UPDATE};

    private static final String[] SAVE_METHODS = { SAVE, PUBLISH };

    /**
     * Shared by getParameters, which names the field parameters, and execute, which detects them
     * with hasPrefix and recovers the field id with stripPrefix.
     */
    private ParameterPrefix pp = new ParameterPrefix();


    
    @SuppressWarnings("unchecked")
    public PublishActionReturn execute(HashMap paramMap, Form publishForm, String publishTemplateName, Collection messages) throws Exception {

        com.pellarex.tdes.client.form.Form form = null;
        String formAction = getParamValue(paramMap,FORM_ACTION);
        String saveMethod = getParamValue(paramMap,SAVE_METHOD);

        // Stays -1 on Create, so the own-form publish guard further down can only trip on Update.
        Long formId  = new Long(-1);
        if(UPDATE.equals(formAction)){            
            // A missing Form Id becomes "0". A non-numeric value throws NumberFormatException
            // before any remote call.
            formId = new Long(getParamValue(paramMap,FORM_ID, "0"));
            form = getTdesClient().getFormClient().getForm(formId);
            messages.add("Form loaded - id: ["+form.getId()+"] version: ["+form.getVersion()+"]");
            
        } else {            
            String templateName = getParamValue(paramMap,TEMPLATE);
            Media media = null;
            // The image is used only when Associate Image is exactly "Yes"; an absent value counts
            // as "No".
            if("Yes".equals(getParamValue(paramMap,ASSOCIATE_IMAGE,"No"))){
                // The null check only catches an absent Image parameter; a value of another type
                // fails the cast with ClassCastException instead.
                FileVariable fileVar = (FileVariable)paramMap.get(IMAGE);
                if(fileVar==null){
                    throw new Exception("Parameter "+IMAGE+" is not a valid file parameter");
                }
                messages.add("Form has supplied image: ["+fileVar.getFile().getAbsolutePath()+"]");
                
                // The stream is opened before the media is created and is closed in the finally
                // block, even when createMedia or saveMedia throws.
                FileInputStream fis  = new FileInputStream(fileVar.getFile());
                try {                
                        media = getTdesClient().getMediaClient().createMedia();
                        // Only the bare file name is recorded, not the local directory.
                        media.setSourceFilePath(fileVar.getFile().getName());
                        media.setSourceHost("");
                        media.setSourceUniqueId("");
                        media.setContentType(fileVar.getMimeType());
                        media.setSourceFileTimeStamp(new Long(System.currentTimeMillis()));
                        getTdesClient().getMediaClient().saveMedia(media,fis);
                    
                } finally {
                    fis.close();
                }
            }
            // media is non-null only when the image branch ran and saveMedia returned. Its id ties
            // the new form to that uploaded file.
            if(media!=null){
                form = getTdesClient().getFormClient().createForm(templateName,media.getId());
            } else {
                form = getTdesClient().getFormClient().createForm(templateName);
            }
            
            // The document group is applied only on Create; an updated form keeps whatever group
            // it already has.
            String documentGroupValue = getParamValue(paramMap,PARAM_DOC_GROUP);
            // Empty, null and "(None)" all leave the template's document group untouched.
            if(!(("".equals(documentGroupValue)) || (documentGroupValue == null) || (DOC_GROUP_NONE.equals(documentGroupValue)))){
                form.setDocumentGroup(documentGroupValue);
            }

            
            messages.add("Form created with template: ["+templateName+"]");
        }

        // All parameters are scanned, including Template and Action. The hasPrefix test below
        // skips those that are not field parameters.
        Iterator iter = paramMap.keySet().iterator();
        while (iter.hasNext()) {

            String paramName = (String) iter.next();
            String paramValue = getParamValue(paramMap,paramName);

            // A null or empty value leaves the field as it is, so clearing a field needs the
            // <BLANK> marker handled below.
            if (pp.hasPrefix(paramName) && (paramValue != null && paramValue.length() > 0)) {
                String fieldId = pp.stripPrefix(paramName);
                FormField field = form.getField(fieldId);
                // An unknown field id aborts the whole action before any save or publish, so no
                // partial update is written.
                if (field == null) throw new Exception("No field found with id: " + "[" + fieldId + "]");

                // The check trims and ignores case, so " <blank> " also clears the field to "".
                if ("<BLANK>".equalsIgnoreCase(paramValue.trim())) {
                    paramValue = "";
                }
                
                // For file fields the value is read as a local image id and copied to the remote
                // side as new media, not stored as text; a cleared file field gets the empty value.
                if("file".equals(field.getType()) && paramValue.length() > 0)
                    field.setFileMedia(getFileMedia(paramValue));
                else
                    field.setValue(paramValue);
                // Logs the value after the <BLANK> substitution, so a cleared field shows as [].
                messages.add("Set value: " + fieldId + " = [" + paramValue + "]");
            }
        }

        // Any save method other than exactly "Publish", including none, saves without publishing.
        if (PUBLISH.equals(saveMethod)) {
           // Compares the target id with the form whose publish script is running; for Create the
           // -1 never matches.
           if(formId.equals(publishForm.getId())){
                throw new UnsupportedOperationException("Cannot publish a form from within it's own publish script.");
            }           
            getTdesClient().getFormClient().publishForm(form);
            messages.add("Form published with id: ["+form.getId()+"] version: ["+form.getVersion()+"]");
        } else {
            getTdesClient().getFormClient().saveForm(form);
            messages.add("Form saved with id: ["+form.getId()+"] version: ["+form.getVersion()+"]");
        }
        HashMap returnValues = new HashMap();
        // The id is read after save or publish, so it is the id assigned to a newly created form.
        returnValues.put(RESULT_FORM_ID, form.getId().toString());
        
        return new PublishActionReturn(returnValues);

    }

    @Override
    @SuppressWarnings("unchecked")
    public Parameter[] getParameters(HashMap paramMap) throws Exception {

        List params = new ArrayList();

        params.add(new ParameterSpace("Form Template"));
        String templateName =  getParamValue(paramMap,TEMPLATE,"");
        
        
        
        // The placeholder is offered as an option only while no template is chosen. Once a real
        // template is picked, it disappears from the list.
        if ("".equals(templateName))  templateName = "-- Select a Template --";
        FormTemplateDesc[] templates = getTdesClient().getFormClient().getTemplates();

        List templateNames = new ArrayList();
        if ("-- Select a Template --".equals(templateName)) templateNames.add(templateName);
        for (int i = 0; i < templates.length; i++) {
            templateNames.add(templates[i].getName());
        }
        params.add(new Parameter(TEMPLATE, templateName, null, (String[]) templateNames.toArray(new String[templateNames.size()]), true));

        String formAction = getParamValue(paramMap,FORM_ACTION, CREATE);
        params.add(new ParameterSpace("Form Action"));
        params.add(new Parameter(FORM_ACTION, formAction, null, FORM_ACTIONS, true));
        
        // The Image parameter appears only after Associate Image is set to "Yes", so the wizard
        // reveals it on a later pass.
        if(CREATE.equals(formAction)){
            params.add(new Parameter(ASSOCIATE_IMAGE, getParamValue(paramMap,ASSOCIATE_IMAGE,"No"), null, new String[] { "No", "Yes" }, true));
            if("Yes".equals(getParamValue(paramMap,ASSOCIATE_IMAGE,"No"))){
                params.add(new Parameter(IMAGE,getParamValue(paramMap,IMAGE), null, false, true));
            }
        }
        if (UPDATE.equals(formAction)) {
            // Form Id is asked for only on Update, the only path in execute that reads it.
            params.add(new Parameter(FORM_ID, getParamValue(paramMap,FORM_ID), null));
        }
        // Defaults to Save, which matches execute's fallback for anything other than "Publish".
        params.add(new Parameter(SAVE_METHOD, getParamValue(paramMap,SAVE_METHOD, SAVE), null, SAVE_METHODS));

        // Field parameters are listed only for a real template. Any failure while creating the
        // form or reading its fields is swallowed, so the rest of the list is still returned.
        if (!"-- Select a Template --".equals(templateName)) {
            try {
                com.pellarex.tdes.client.form.Form tempForm = getTdesClient().getFormClient().createForm(templateName);
                FormField[] fields = tempForm.getFields();
                if (fields.length>0){
                   params.add(new ParameterSpace("Form Fields"));
                   for (int i = 0; i < fields.length; i++) {
                       // Previously entered values are carried back under the prefixed name,
                       // defaulting to empty so the field is left unchanged.
                       String paramValue = pp.getParamValue(paramMap,fields[i].getFullPath(), "");
                       String paramName = pp.getParamName(fields[i].getFullPath());
                        params.add(new Parameter(paramName, paramValue, null));
                   }
                }
            } catch (Exception exc) { 
                // do nothing
            }
        }
        // The document group section is shown only for Create, matching execute, which applies it
        // only when creating.
        if(CREATE.equals(formAction)){
            params.add(new ParameterSpace(SECTION_MISC));
            
            DocumentGroup[] documentGroups = getTdesClient().getFormClient().getDocumentGroups();
            List<String> documentGroupsList = new ArrayList<String>();
            
            // "(None)" comes first; execute treats it, like an empty value, as leave the
            // template's group as it is.
            documentGroupsList.add(DOC_GROUP_NONE);
            
            for(DocumentGroup group : documentGroups){
                documentGroupsList.add(group.getName());
            }
            
            if(UPDATE.equalsIgnoreCase(formAction)){
                documentGroupsList.add(0, DOC_GROUP_AS_IS);
            }
           
            String documentGroupValue = getParamValue(paramMap, PARAM_DOC_GROUP);
            // An unset value is shown as "(None)" so the selection matches an entry in the options
            // list.
            if((documentGroupValue == null) || (documentGroupValue.equals(""))){
                documentGroupValue = DOC_GROUP_NONE;
            }
            
            Parameter documentGroup = new Parameter(PARAM_DOC_GROUP, documentGroupValue,"Sets the Document Group for the template");
            documentGroup.setParameterOptions(documentGroupsList.toArray(new String[documentGroupsList.size()]));
            params.add(documentGroup);
        }
        
        return (Parameter[]) params.toArray(new Parameter[params.size()]);
    }

    /**
     * Copies the locally stored image with the given id into a new media
     * object on the remote instance.
     * 
     * @param id the id of the local image
     * @return the saved remote media
     * @throws Exception
     */

    private Media getFileMedia(String id) throws Exception {

        // Used twice: once for the image's metadata and once for its content stream.
        ImageHandler imageHandler = serviceLocator.getImageHandler();
        // Loaded only for its content type, which is copied onto the remote media.
        Image image = imageHandler.loadImage(id);
        Media destMedia = getTdesClient().getMediaClient().createMedia();
        InputStream inputStream = new BufferedInputStream(imageHandler.getImageInputStream(id));
        try {

            destMedia.setSourceHost("");
            destMedia.setSourceUniqueId("");
            destMedia.setContentType(image.getContentType());
            destMedia.setSourceFileTimeStamp(new Long(System.currentTimeMillis()));
            
            
            // Uploads the stream's bytes; the finally block closes the stream whether or not this
            // succeeds.
            getTdesClient().getMediaClient().saveMedia(destMedia,inputStream);
        } finally {
            inputStream.close();
        }
        return destMedia;
    }

    @Override
    public String getActionDescription() {
        return "Provides the ability to make changes to an existing form or create a new form on a remote TDES instance.";
    }

    @Override
    public String getActionName() {
        return "RemoteUpdateForm";
    }

    @Override
    public String[] getReturnParamNames() {
        // Single name, matching the key that execute puts into its return map.
        return new String[]{RESULT_FORM_ID};
    }
}
