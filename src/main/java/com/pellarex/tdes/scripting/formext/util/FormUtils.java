/*
 * Copies one form's settings, field values, file attachments and background image into another
 * form, and fills in missing display labels for the values of list-type fields. The copy methods
 * cast the forms and fields to FormImpl and FormFieldImpl, so those implementations are required.
 * Stored media is duplicated through the ImageHandler from the ServiceLocator: the original stream
 * is read into storeImage, which returns a new media id for the copy. setFieldValueLabels builds a
 * ValueLabelHelper for each call. The helper caches option lists in a map, loading the template's
 * local lists first and its linked lists at most once, on the first static-list lookup that
 * misses.
 */
package com.pellarex.tdes.scripting.formext.util;

import com.pellarex.media.Media;
import com.pellarex.media.MediaImpl;
import com.pellarex.tdes.DynamicOptionList;
import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormComponentGroup;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormFieldImpl;
import com.pellarex.tdes.FormFileHandler;
import com.pellarex.tdes.FormFileImpl;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.Image;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.ImageImpl;
import com.pellarex.tdes.Option;
import com.pellarex.tdes.OptionList;
import com.pellarex.tdes.OptionListSummary;
import com.pellarex.tdes.util.DataSourceHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A utility class used to copy form fields and set value labels for list fields.
 */
public class FormUtils
{
    /**
     * Shared by the static copy methods and by the nested ValueLabelHelper, whose debug lines are
     * all tagged "FormUtils.setValueLabels()".
     */
    private static Logger log = Logger.getLogger(FormUtils.class);

    /**
     * Copies form settings from one form to another.
     * @param srcForm the source form
     * @param destForm the destination form to copy the settings to
     */
    public static void copyFormSettings (Form srcForm, Form destForm)
    {
        // Both casts throw ClassCastException unless the forms are FormImpl instances, so callers
        // must pass concrete forms.
        FormImpl src = (FormImpl) srcForm;
        FormImpl dest = (FormImpl) destForm;

        dest.setTemplateCategory(src.getTemplateCategory());
        dest.setDocumentGroup(src.getDocumentGroup());
        dest.setFormEditor(src.getFormEditor());

        // copy form attributes
        String[] names = src.getFormAttributeNames();
        // Attributes are copied by name. A matching destination attribute is overwritten, and
        // destination attributes missing from the source are left as they were.
        for (int i = 0; i < names.length; i++)
        {
            dest.setFormAttribute(names[i], src.getFormAttribute(names[i]));
        }
    }

    /**
     * Copies form fields from one form to another.
     * @param srcForm the source form
     * @param destForm the destination form to copy the fields to
     */
    public static void copyFormFields (Form srcForm, Form destForm, ServiceLocator serviceLocator, String userId, FormFileHandler formFileHandler)
    throws Exception
    {
        // Fields are matched by full path, so a source field with no counterpart at that path in
        // the destination is skipped silently.
        FormField[] fields = srcForm.getFieldsAsArray();
        for (int i = 0; i < fields.length; i++)
        {
            FormField destField = destForm.getField(fields[i].getFullPath());
            if (destField != null)
            {
                // Remove pre-populated form values for the new form
                for (int j = destField.getValueCount() - 1; j >= 0; j--)
                {
                	// Removed from the last index down, so every value goes even as the count
                	// shrinks.
                	destField.removeValue(j);
                }

                // If the source field has no values, the destination field stays empty after the
                // clearing loop above.
                if (fields[i].getValueCount() > 0)
                {
                	FormFieldImpl destFieldImpl = (FormFieldImpl) destField;
                	FormFieldImpl srcFieldImpl = (FormFieldImpl) fields[i];
                    // Labels are copied index by index after the values. A null source label
                    // leaves the destination label at index j as setValues left it.
                    destFieldImpl.setValues(srcFieldImpl.getValues());
                    for (int j = 0; j < srcFieldImpl.getValueCount(); j++)
                    {
                    	String label = srcFieldImpl.getValueLabel(j);
                    	if (label != null)
                    	{
                    		destFieldImpl.setValueLabel(j, label);
                    	}
                    }

                    // copy any files associated with the field
                    if ("file".equals(destFieldImpl.getType()))
                    {
                    	// getValue() here is the field's single value, which for a file field is
                    	// expected to be present only when a file is attached.
                    	log.info("copyFormFields - copying a file field [" + 
                    			destFieldImpl.getName() + "] value: " + srcFieldImpl.getValue());
                    	// A file field with no value, or with a value but no media, gets its
                    	// values copied but no new media or form-file record.
                    	if (srcFieldImpl.getValue() != null)
                    	{
                    		Media fileMedia = srcFieldImpl.getFileMedia();
                    		if (fileMedia != null)
                    		{
	                        	Media media = copyFileMedia(fileMedia, serviceLocator);
	                        	destFieldImpl.setFileMedia(media);
	
	                        	FormFileImpl formFile = new FormFileImpl();
	                        	// The form-file record ties the new media id, the field path and
	                        	// the user to destForm. The same full path is passed to
	                        	// createFormFileAssociateForm.
	                        	formFile.setMediaId(media.getMediaId().toString());
	                            formFile.setFieldId(destFieldImpl.getFullPath());
	
	                            formFile.setUserName(userId);
	                            formFileHandler.createFormFileAssociateForm(formFile, destFieldImpl.getFullPath(), destForm);
                    		}
                    	}
                    }
                }
            }
        }
    }

    /**
     * Gives destForm its own stored copy of srcForm's image and also copies the form editor.
     * Nothing is done when the source has no image id or the id is "-1".
     */
    public static void copyFormImage (Form srcForm, FormImpl destForm, ServiceLocator serviceLocator)
    throws Exception
    {
        String srcImageId = srcForm.getImageId();
        log.debug("copyFormImage srcImageId [" + srcImageId + "]");
        if (srcImageId == null || srcImageId.equals("-1"))
        {
        	return;
        }

        ImageHandler imageHandler = serviceLocator.getImageHandler();
        // The stream is opened before the try, so if this call throws there is nothing to close.
        // Once it is open, the finally closes it even when loadImage or storeImage fails.
        InputStream inputStream = imageHandler.getImageInputStream(srcImageId);
        try
        {
        	Image origImage = imageHandler.loadImage(srcImageId);
        	ImageImpl destImage = new ImageImpl();
        	destImage.setSourceFilePath(origImage.getSourceFilePath());
        	// Source host and unique id are blanked, and the timestamp is the copy time, so only
        	// the path and content type carry over from the original.
        	destImage.setSourceHost("");
        	destImage.setSourceUniqueId("");
        	destImage.setContentType(origImage.getContentType());
        	destImage.setSourceFileTimeStamp(new Long(System.currentTimeMillis()));

        	// storeImage reads the image bytes from inputStream and returns the new media id,
        	// which replaces destForm's image id.
        	String mediaId = imageHandler.storeImage(destImage, inputStream);
        	destForm.setImageId(mediaId);
        	log.debug("copyFormImage destForm new imageId [" + mediaId + "]");

            // copy the editor
            destForm.setFormEditor(srcForm.getFormEditor());
        }
        finally
        {
            inputStream.close();
        }
    }

    /**
     * Works like copyFormImage, but returns a Media describing the new copy instead of attaching
     * it to a form. Any failure propagates after the stream is closed, so a normal return always
     * yields a non-null Media.
     */
    public static Media copyFileMedia (Media fileMedia, ServiceLocator serviceLocator)
    throws Exception
    {
        ImageHandler imageHandler = serviceLocator.getImageHandler();
        InputStream inputStream = imageHandler.getImageInputStream(fileMedia.getMediaId().toString());
        Media copiedMedia = null;
        try
        {
        	Image origImage = imageHandler.loadImage(Long.toString(fileMedia.getMediaId().longValue()));
        	ImageImpl destImage = new ImageImpl();
        	destImage.setSourceFilePath(origImage.getSourceFilePath());
        	destImage.setSourceHost("");
        	destImage.setSourceUniqueId("");
        	destImage.setContentType(origImage.getContentType());
        	destImage.setSourceFileTimeStamp(new Long(System.currentTimeMillis()));

        	String mediaId = imageHandler.storeImage(destImage, inputStream);

            copiedMedia = new MediaImpl();
            // storeImage returns the id as a String. A non-numeric id would throw
            // NumberFormatException here, after the image has already been stored.
            copiedMedia.setMediaId(Long.parseLong(mediaId));
            copiedMedia.setMimeType(origImage.getContentType());
            copiedMedia.setSourceFileTimeStamp(destImage.getSourceFileTimeStamp());

        	log.debug("after copying media - mediaId is " + mediaId);
        }
        finally
        {
            inputStream.close();
        }
        return copiedMedia;
    }

    /**
     * A null parent makes the helper walk every field of the form instead of one group's fields.
     */
    public static void setFieldValueLabels (Form form, FormTemplate ftemplate, ServiceLocator serviceLocator)
	{
    	setFieldValueLabels(form, ftemplate, serviceLocator, null);
	}

    public static void setFieldValueLabels (Form form, FormTemplate ftemplate, ServiceLocator serviceLocator, FormComponentGroup parent)
	{
        // A new helper per call means the option-list cache and the linked-list flag never outlive
        // one labelling pass.
        ValueLabelHelper vlh = new ValueLabelHelper(form, ftemplate, serviceLocator, parent);
        vlh.setValueLabels();
	}

    private static class ValueLabelHelper
    {
        private FormTemplateHandler templateHandler;
        private DataSourceHelper dataSourceHelper;
        private FormImpl form;
        private FormComponentGroup parent;
        private FormTemplate ftemplate;
        /**
         * Keys are option-list names for local and linked lists, or "dynamic-list:params" strings
         * for dynamic lists. For example, list "cities" with params "country=$f1" is cached as
         * "cities:country=$f1".
         */
        private Map listmap;

        public ValueLabelHelper (Form form, FormTemplate ftemplate, ServiceLocator serviceLocator, FormComponentGroup parent)
        {
            this.form = (FormImpl) form;
            this.ftemplate = ftemplate;
            this.templateHandler = serviceLocator.getTemplateHandler();
            this.dataSourceHelper = serviceLocator.getDataSourceHelper();
            this.parent = parent;
            this.listmap = new HashMap();
        }

    	public void setValueLabels ()
    	{
            log.debug("FormUtils.setValueLabels(): BEGIN");

            // Ensures loadLinkedOptionLists runs at most once per pass, however many static lists
            // miss the cache.
            boolean linkedListsLoaded = false;

            OptionList[] localLists = ftemplate.getLocalOptionLists();
            for (int i = 0; i < localLists.length; i++)
            {
                // Local lists go in first. A linked list loaded later with the same name replaces
                // the local one in the map.
                this.listmap.put(localLists[i].getName(), localLists[i]);
                if (log.isDebugEnabled())
                {
                    log.debug("FormUtils.setValueLabels(): adding local option list: " + localLists[i].getName());
                }
            }

            List fields = null;
            if (this.parent == null)
            {
                fields = this.form.getFields();
                log.debug("FormUtils.setValueLabels(): Processing entire form");
            }
            else
            {
                fields = this.parent.getFields();
                if (log.isDebugEnabled())
                {
                    log.debug("FormUtils.setValueLabels(): processing group: [" + this.parent.getFullPath() + "]");
                }
            }

            for (int i = 0; i < fields.size(); i++)
            {
                FormFieldImpl field = (FormFieldImpl) fields.get(i);
                if (log.isDebugEnabled())
                {
                    log.debug("FormUtils.setValueLabels(): testing field: [" + field.getFullPath() + "] type: [" + field.getType() + "]");
                }
                // The field type and list parameters come from the template field at the same full
                // path, not from the form field.
                FormFieldImpl templateField = (FormFieldImpl)this.ftemplate.getFormField(field.getFullPath());
                if (templateField == null)
                {
                    log.debug("FormUtils.setValueLabels(): no matching field found in template");
                }
                else
                {
                    String type = templateField.getType();
                    // Only "list" and "multi-val" fields are labelled. Every other type keeps
                    // whatever labels it has.
                    if (type.equals("list") || type.equals("multi-val"))
                    {
                        // set any missing value labels for the field values
                        for (int j = 0; j < field.getValueCount(); j++)
                        {
                            String value = field.getValue(j);
                            String displayValue = field.getValueLabel(j);

                            if (log.isDebugEnabled())
                            {
                                log.debug("FormUtils.setValueLabels():    -> value: [" + value + "]  display value: [" + displayValue + "]");
                            }

                            // Only a non-blank value with a null or blank label is looked up. For
                            // example, value "CA" with label "" is labelled, value "  " is
                            // skipped, and an existing label is kept.
                            if (value != null && !"".equals(value.trim()) &&
                                    (displayValue == null || "".equals(displayValue.trim())))
                            {
                                // this list needs the value label set, retrieve the
                                // OptionList associated with the field and pull the
                                // label associated with the value

                                String dynlist = templateField.getFieldParam("dynamic-list");
                                // A non-blank "dynamic-list" parameter takes precedence, and
                                // "option-list" is then ignored.
                                if (dynlist != null && !"".equals(dynlist.trim()))
                                {
                                    String listParams = templateField.getFieldParam("dynamic-list-params");
                                    // Without "dynamic-list-params", the key ends in ":null", e.g.
                                    // "cities:null". Fields naming the same list and params string
                                    // share one load within the pass.
                                    String listkey = dynlist + ":" + listParams;
                                    OptionList list = (OptionList) this.listmap.get(listkey);
                                    if (list == null)
                                    {
                                        if (log.isDebugEnabled())
                                        {
                                            log.debug("FormUtils.setValueLabels(): Loading dynamic list: " + listkey);
                                        }
                                        list = loadDynamicOptionList(dynlist, listParams);
                                        // A failed load (null) is not cached, so the load is
                                        // retried for every later value that needs this key.
                                        if (list != null)
                                        {
                                            this.listmap.put(listkey, list);
                                        }
                                    }
                                    else
                                    {
                                        if (log.isDebugEnabled())
                                        {
                                            log.debug("FormUtils.setValueLabels(): Using cached dynamic list: " + listkey);
                                        }
                                    }

                                    if (list != null)
                                    {
                                        String label = getOptionLabel(list, value);
                                        if (label != null)
                                        {
                                            // Dynamic-list labels are set by index j.
                                            field.setValueLabel(j, label);
                                        }
                                    }
                                }
                                else
                                {
                                    // look up a static type option list

                                    // retrieve the list associated with the field
                                    String listname = templateField.getFieldParam("option-list");
                                    OptionList list = (OptionList) this.listmap.get(listname);

                                    if (log.isDebugEnabled())
                                    {
                                        log.debug("FormUtils.setValueLabels():    -> getting option list [" + listname + "] : [" + list + "]");
                                    }

                                    // If the linked lists have already been loaded and the name is
                                    // still missing, the value is left without a label.
                                    if (list == null && !linkedListsLoaded)
                                    {
                                        // lookup the option list linked to the template
                                        if (log.isDebugEnabled())
                                        {
                                            log.debug("FormUtils.setValueLabels():    -> loading linked option lists");
                                        }
                                        loadLinkedOptionLists();
                                        linkedListsLoaded = true;
                                        list = (OptionList) this.listmap.get(listname);
                                    }

                                    if (list != null)
                                    {
                                        // we found it, iterate over the option list and
                                        // retrieve the label associated with the current
                                        // value
                                        String label = getOptionLabel(list, value);
                                        if (log.isDebugEnabled())
                                        {
                                            log.debug("FormUtils.setValueLabels():    -> label: [" + label + "]");
                                        }
                                        // Static-list labels are set by value rather than by index
                                        // j as in the dynamic branch.
                                        if (label != null)
                                        {
                                            // set the label
                                            field.setValueLabel(value, label);
                                            if (log.isDebugEnabled())
                                            {
                                                log.debug("FormUtils.setValueLabels():     -> valueLabel: [" + field.getValueLabel(j) + "]");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            log.debug("FormUtils.setValueLabels(): END");
    	}

        /**
         * Each linked list is loaded by name and stored under the loaded list's own name. A
         * failure is logged and skipped, so the other lists still load.
         */
        private void loadLinkedOptionLists ()
        {
            OptionListSummary[] linkedLists = this.ftemplate.getLinkedOptionLists();
            for (int i = 0; i < linkedLists.length; i++)
            {
                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("FormUtils.setValueLabels():       -> " + linkedLists[i].getName());
                    }
                    OptionList list = this.templateHandler.loadOptionList(linkedLists[i].getName());
                    this.listmap.put(list.getName(), list);
                }
                catch (Exception exc)
                {
                    log.warn("Error loading linked option list", exc);
                }
            }
        }

        private OptionList loadDynamicOptionList (String listName, String listParams)
        {
            try
            {
                // The cast throws ClassCastException if the named summary is not a
                // DynamicOptionList. The catch below turns this, like any other failure, into a
                // null return.
                DynamicOptionList dynlist = (DynamicOptionList) this.templateHandler.loadOptionListSummary(listName);
                Map params = new HashMap();

                // The format is "name=value" pairs separated by commas, for example "a=1,b=$f1". A
                // pair without "=" throws ArrayIndexOutOfBoundsException and the whole list load
                // returns null; a list without parameters gets none.
                String[] nvpairs = listParams == null || "".equals(listParams) ? new String[0] : listParams.split(",");
                for (int i = 0; i < nvpairs.length; i++)
                {
                    // split drops trailing empty strings, so "a=" gives a one-element array and
                    // also fails on nv[1]. "a=b=c" keeps only "b" as the value.
                    String[] nv = nvpairs[i].split("=");
                    String name = nv[0];
                    String value = nv[1];

                    // For example, "$f1" becomes field id "f1", and the field's first value is
                    // passed. If no such field exists, the parameter is left out of the map
                    // instead of being passed empty.
                    if (value.startsWith("$"))
                    {
                        // indicates that the value is a form field id
                        String fieldId = value.substring(1);
                        // The field is looked up on the whole form, even when labelling runs for a
                        // single group.
                        FormField field = this.form.getField(fieldId);
                        if (field == null)
                        {
                            // no value found, we will assume that this list has no selected value
                            continue;
                        }

                        // get the field value and use this as the parameter value
                        value = field.getValue();
                    }

                    params.put(name, value);
                }

                return dynlist.getOptionList(this.dataSourceHelper, params, false);
            }
            catch (Exception exc)
            {
                log.warn("Error loading dynamic option list", exc);
                return null;
            }
        }

        private String getOptionLabel (OptionList list, String value)
        {
            if (log.isDebugEnabled())
            {
                log.debug("FormUtils.setValueLabels():          -> getOptionLabel()");
            }
            Option[] options = list.getOptions();
            for (int i = 0; i < options.length; i++)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("FormUtils.setValueLabels():          -> testing [" + value + "]==[" + options[i].getValue() + "]? : " + value.equals(options[i].getValue()));
                }
                if (value.equals(options[i].getValue()))
                {
                    return options[i].getName();
                }
            }

            return null;
        }
    }
}
