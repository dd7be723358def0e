/*
 * Implements a publish action with three modes, chosen by the "Mode" parameter: copying the media
 * in a form's file field to a newly stored media item, attaching files or existing media to file
 * fields of the current form or a loaded one, and clearing a file field's attachment.
 * getParameters builds the parameter list for the selected mode. execute reads the same names back
 * from paramMap and passes control to copyMedia, doAttachments or removeAttachment. Every service
 * call goes through the ServiceLocator built in setApplicationContext, so that call must come
 * first. Results return as a PublishActionReturn holding resultCode and, for copies, the copy's
 * metadata and a temp file; progress text is added to the messages collection.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.media.MediaImpl;
import com.pellarex.tdes.FileFieldInfo;
import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormFieldImpl;
import com.pellarex.tdes.FormFile;
import com.pellarex.tdes.FormFileImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.Image;
import com.pellarex.tdes.ImageImpl;
import com.pellarex.tdes.handlers.FormFileUploadResult;
import com.pellarex.tdes.handlers.MediaFileItem;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.FileSystemFile;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ParameterPrefix;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class is a publish action that provides programmatic access to form
 * attachments held in file fields.
 * 
 * This class provides the ability to copy an attachment, to attach a file to a
 * form and to remove an attachment from a form.
 */
public class FormAttachmentAction extends ThreadedPublishAction implements
		ApplicationContextAware {

	protected static transient Logger logger = Logger
			.getLogger(FormAttachmentAction.class);
	// Parameter Names
	/** The top level parameter that defines the kind of operation */
	private static final String PARAM_NAME_MODE = "Mode";
	/**
	 * Parameter names serve as paramMap keys and as the names given to the parameters
	 * getParameters builds, so execute and getParameters must use the same constant or a value set
	 * by the user will not be found.
	 */
	private static final String PARAM_NAME_FILE_FIELD_ID = "File Field Id";
	private static final String PARAM_NAME_TEMPLATE = "Template";
	private static final String PARAM_NAME_ERROR_IF_NO_ATTACHMENT = "Error If No Attachment Found";
	private static final String PARAM_NAME_FIELD_DISPLAY_SORT = "Display Order";
	private static final String PARAM_NAME_FORM_ID = "Form Id";
	private static final String PARAM_NAME_ATTACH_TO_FORM = "Attach File(s) To";
	/**
	 * Format pattern in which %1$s is replaced by a file field's parameter name, giving one
	 * cleanup switch per field; doAttachments and getParameters build it from the same name, so
	 * they stay matched.
	 */
	private static final String PARAM_NAME_ENABLE_FILE_FIELD_FILE_CLEANUP = "Enable File Cleanup? %1$s";
	/** The param name of the parameter that defines the kind of attachment */
	private static final String PARAM_NAME_ATTACHMENT_KIND = "Attachment Type %1$s";
	/**
	 * Keys of the values map in a returned PublishActionReturn; removeAttachment and doAttachments
	 * fill only resultCode, while copyMedia fills every key below as well.
	 */
	private static final String PARAM_NAME_RESULT_CODE = "resultCode";
	/**
	 * Not a values-map key: the name of the file variable that copyMedia returns and getFiles
	 * declares.
	 */
	private static final String PARAM_NAME_ATTACHMENT_COPY = "copyMedia";
	private static final String PARAM_NAME_ATTACHMENT_COPY_MEDIA_ID = "copyMediaId";
	private static final String PARAM_NAME_ATTACHMENT_COPY_CONTENT_TYPE = "copyContentType";
	private static final String PARAM_NAME_ATTACHMENT_COPY_EXTENSION = "copyExtension";

	/**
	 * Returned as the size's string form, or null when the source media has no size.
	 */
	private static final String PARAM_NAME_ATTACHMENT_COPY_SIZE = "copySize";
	private static final String PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_PATH = "copySourceFilePath";
	private static final String PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_TIMESTAMP = "copySourceFileTimestamp";
	private static final String PARAM_NAME_ATTACHMENT_COPY_SOURCE_HOST = "copySourceHost";
	private static final String PARAM_NAME_ATTACHMENT_COPY_SOURCE_UNIQUE_ID = "copySourceUniqueId";

	// Parameter Values
	private static final String PARAM_VALUE_MODE_MAKE_COPY = "Make Copy Of File Attachment";
	private static final String PARAM_VALUE_MODE_ATTACH_FILE = "Attach File(s) To Form";
	private static final String PARAM_VALUE_MODE_REMOVE_ATTACHMENT = "Remove Attachment From Form";
	/**
	 * Compared with equalsIgnoreCase in execute and getParameters, so a value differing only in
	 * case still selects its mode.
	 */
	private static final String[] PARAM_VALUES_MODE = {
			PARAM_VALUE_MODE_MAKE_COPY, PARAM_VALUE_MODE_ATTACH_FILE,
			PARAM_VALUE_MODE_REMOVE_ATTACHMENT };

	private static final String PARAM_VALUE_BOOLEAN_YES = "Yes";
	private static final String PARAM_VALUE_BOOLEAN_NO = "No";
	/**
	 * Boolean options are tested only against Yes, ignoring case, so any other value, including a
	 * missing one, behaves as No.
	 */
	private static final String[] PARAM_VALUES_BOOLEAN = {
			PARAM_VALUE_BOOLEAN_YES, PARAM_VALUE_BOOLEAN_NO };

	private static final String PARAM_VALUE_FORM_EXISTING = "Existing Form";
	private static final String PARAM_VALUE_FORM_CURRENT = "Current Form";
	/**
	 * Current Form is also the default passed to getParamValue when "Attach File(s) To" has no
	 * value.
	 */
	private static final String[] PARAM_VALUES_ATTACH_TO_FORM = {
			PARAM_VALUE_FORM_CURRENT, PARAM_VALUE_FORM_EXISTING };

	private static final String PARAM_VALUE_ATTACHMENT_KIND_FILE = "File";
	private static final String PARAM_VALUE_ATTACHMENT_KIND_MEDIA_ID = "Media Id";
	/**
	 * Media Id is the default kind used in getParameters, so a file field gets a plain parameter
	 * for a media id unless File is chosen.
	 */
	private static final String[] PARAM_VALUES_ATTACHMENT_KIND = {
			PARAM_VALUE_ATTACHMENT_KIND_MEDIA_ID,
			PARAM_VALUE_ATTACHMENT_KIND_FILE, };
	/**
	 * Placeholder template value; while it is selected, getParameters builds no file-field
	 * parameters.
	 */
	private static final String PARAM_VALUE_TEMPLATE_DEFAULT = "-- Select a Template --";

	private static final String PARAM_VALUE_RESULT_CODE_FAIL = "fail";
	private static final String PARAM_VALUE_RESULT_CODE_SUCCESS = "success";
	/**
	 * Description for the display-order option; that option changes only the order of parameters
	 * in getParameters and is never read by execute.
	 */
	private static final String FIELD_DISPLAY_SORT_DESCRIPTION = "Display only setting indicating the order in which "
			+ "the fields are displayed.  Can be helpful for templates with a large number of file fields.";

	private ParameterPrefix pp = new ParameterPrefix();

	/**
	 * Null until setApplicationContext runs; execute, getParameters and every helper reach the
	 * form, image, upload and template handlers through it.
	 */
	private ServiceLocator serviceLocator;

	/**
	 * Each mode reads Form Id with Long.parseLong, so a non-numeric id throws
	 * NumberFormatException before any form is loaded. A Mode value matching no option falls
	 * through and returns an empty PublishActionReturn with no resultCode. The form argument is
	 * used only by attach mode with Current Form.
	 */
	@Override
	public PublishActionReturn execute(HashMap paramMap, Form form,
			String templateName, Collection messages, PublishSession session)
			throws Exception {
		PublishActionReturn returnValues = new PublishActionReturn();

		// Determine the mode
		String paramValue = super.getParamValue(paramMap, PARAM_NAME_MODE);

		// Copy mode loads the source form read-only under the fixed user name "Publisher" rather
		// than the session user, and never saves it.
		if (PARAM_VALUE_MODE_MAKE_COPY.equalsIgnoreCase(paramValue)) {
			// Check if the form exists offer read only access
			paramValue = super.getParamValue(paramMap, PARAM_NAME_FORM_ID);
			Form formWithAttachment = serviceLocator.getFormLifecycle()
					.loadFormReadOnly(Long.parseLong(paramValue),
							"Publisher");
			// See if the field in question exists on the form and is a file
			// field
			paramValue = super.getParamValue(paramMap,
					PARAM_NAME_FILE_FIELD_ID);
			// The field id is used as given; a null field means no such field, and a field whose
			// type is not "file" (ignoring case) is rejected next.
			FormField fileField = formWithAttachment.getField(paramValue);
			if (fileField == null) {
				String message = String.format(
						"Field %1$s not found in form.", paramValue);
				throw new Exception(message);
			}

			if (fileField != null
					&& !"file".equalsIgnoreCase(fileField.getType())) {
				String message = String.format(
						"Field %1$s is not a file field.", paramValue);
				throw new Exception(message);
			}
			return copyMedia(fileField, paramMap, messages);
		} else if (PARAM_VALUE_MODE_REMOVE_ATTACHMENT
				.equalsIgnoreCase(paramValue)) {
			// Use the session's user id for loading and saving the form
			String userId = session.getReadOnlyValue("userId");

			// The session userId is used here and passed to removeAttachment, which saves the form
			// under the same user after clearing the field.
			paramValue = super.getParamValue(paramMap, PARAM_NAME_FORM_ID);
			Form formWithAttachment = serviceLocator.getFormLifecycle()
					.loadFormReadOnly(Long.parseLong(paramValue), userId);
			// See if the field in question exists on the form and is a file
			// field
			paramValue = super.getParamValue(paramMap,
					PARAM_NAME_FILE_FIELD_ID);
			FormField fileField = formWithAttachment.getField(paramValue);
			if (fileField == null) {
				String message = String.format(
						"Field %1$s not found in form.", paramValue);
				throw new Exception(message);
			}

			if (fileField != null
					&& !"file".equalsIgnoreCase(fileField.getType())) {
				String message = String.format(
						"Field %1$s is not a file field.", paramValue);
				throw new Exception(message);
			}
			return removeAttachment(formWithAttachment, fileField, userId,
					paramMap, messages);
		} else if (PARAM_VALUE_MODE_ATTACH_FILE.equalsIgnoreCase(paramValue)) {
			// Use the session's user id for loading and saving the form
			String userId = session.getReadOnlyValue("userId");

			// Determine the form to attach the file(s) to
			paramValue = super.getParamValue(paramMap, PARAM_NAME_ATTACH_TO_FORM,
					PARAM_VALUE_FORM_CURRENT);

			Form theFormToAttachTo = null;

			// Any value other than the two known options leaves theFormToAttachTo null, and
			// doAttachments dereferences it as soon as it meets a file-field parameter.
			if (PARAM_VALUE_FORM_CURRENT.equalsIgnoreCase(paramValue)) {
				theFormToAttachTo = form;
			} else if (PARAM_VALUE_FORM_EXISTING.equalsIgnoreCase(paramValue)) {
				paramValue = super.getParamValue(paramMap, PARAM_NAME_FORM_ID);
				Long formId = new Long(Long.parseLong(paramValue));

				theFormToAttachTo = serviceLocator.getFormLifecycle()
						.loadFormReadOnly(formId, userId);
			}
			return doAttachments(paramMap, userId, theFormToAttachTo, messages);
		}
		// Reached only when Mode matched none of the three values.
		return returnValues;
	}

	/**
	 * Walks every key in paramMap, treats keys that pp.hasPrefix accepts as file-field values,
	 * resolves each field on the target form and attaches its file or media. An unknown or
	 * non-file field adds a message and throws, stopping the loop, but earlier fields are already
	 * attached and saved, since createAttachment saves the form after each one. Fields are
	 * processed in HashMap key order, which is not defined. The result is success whenever the
	 * loop ends, even if every field was skipped.
	 */
	protected PublishActionReturn doAttachments(HashMap paramMap,
			String userId, Form theFormToAttachTo, Collection messages)
			throws Exception, IOException, FileNotFoundException,
			RuntimeException {
		String paramValue;
		// Only resultCode is ever put here; doAttachments returns no copy values or files.
		HashMap<Object, Object> paramValues = new HashMap<Object, Object>();
		// Determine if there are any attachments - non null value - skip things
		// without values.
		Object paramValueObject;
		// Iterate through parameters looking for any non-null values for the
		// file fields
		Iterator iter = paramMap.keySet().iterator();
		while (iter.hasNext()) {
			String paramName = (String) iter.next();
			// Keys rejected by hasPrefix are not file-field values and are passed over.
			if (pp.hasPrefix(paramName)) {
				FormField fileField = theFormToAttachTo.getField(pp
						.stripPrefix(paramName));
				if (fileField == null) {
					String message = String.format(
							"Field %1$s not found in form.",
							pp.stripPrefix(paramName));
					messages.add(message);
					throw new Exception(message);
				}
				if (fileField != null
						&& !"file".equalsIgnoreCase(fileField.getType())) {
					String message = String.format(
							"Field %1$s is not a file field.",
							fileField.getFullPath());
					messages.add(message);
					throw new Exception(message);
				}
				// The value is either a file or a media id
				paramValueObject = paramMap.get(paramName);
				File theFileToAttach = null;
				String filename = null;
				boolean handleTempFileDelete = true;
				// A FileVariable is a file already on disk: it is attached in place and not
				// deleted afterwards, and its absolute path becomes the filename.
				if (paramValueObject != null
						&& paramValueObject instanceof FileVariable) {
					FileVariable fileVar = (FileVariable) paramValueObject;
					handleTempFileDelete = false;
					theFileToAttach = fileVar.getFile();
					filename = theFileToAttach.getAbsolutePath();
				} else if (paramValueObject != null
						&& paramValueObject instanceof String) {
					String mediaId = (String) paramValueObject;
					if (StringUtils.isBlank(mediaId)) {
						messages.add(String.format(
								"Skipping %1$s because it has no value.",
								paramName));
						continue;
					}
					// Get the media by id
					FileOutputStream out = null;
					InputStream in = null;

					Image metaData = serviceLocator.getImageHandler()
							.loadImage(mediaId);

					filename = metaData.getSourceFilePath();
					// Example: extension "pdf" gives the suffix ".pdf", so a file such as
					// media_<digits>.pdf appears in the default temp directory.
					File mediaFile = File.createTempFile("media_", "."
							+ metaData.getExtension());

					// The inner catch deletes the partly written temp file and rethrows; the
					// finally then closes both streams, and its empty catches absorb close errors
					// and the NullPointerException raised when a stream was never opened.
					try {
						try {
							out = new FileOutputStream(mediaFile);

							in = new BufferedInputStream(serviceLocator
									.getImageHandler().getImageInputStream(
											mediaId));
							byte[] buffer = new byte[2048];
							int bytesRead = -1;
							// Copies 2048 bytes at a time until read returns -1 at end of stream.
							while ((bytesRead = in.read(buffer)) > 0) {
								out.write(buffer, 0, bytesRead);
							}
						} catch (Exception ex) {
							mediaFile.delete();
							throw ex;
						}
					} finally {
						try {
							out.flush();
							out.close();
						} catch (Exception ex) {
						}
						;
						try {
							in.close();
						} catch (Exception ex) {
						}
					}
					// This temp file belongs to this method, so createAttachment is told to delete
					// it once the attachment is done.
					handleTempFileDelete = true;
					theFileToAttach = mediaFile;
				} else {
					// Null and any other value type reach this branch and are skipped with a
					// message instead of failing.
					messages.add(String.format(
							"Skipping %1$s because it has no value "
									+ "or an unexpected value.", paramName));
					continue;
				}
				// Retrieve the parameter value to see if it wants
				// Enable File Cleanup
				paramName = String.format(PARAM_NAME_ENABLE_FILE_FIELD_FILE_CLEANUP,
						paramName);
				paramValue = super.getParamValue(paramMap, paramName,
						PARAM_VALUE_BOOLEAN_YES);

				boolean enableMediaCleanup = PARAM_VALUE_BOOLEAN_YES
						.equalsIgnoreCase(paramValue);

				createAttachment(theFormToAttachTo, fileField, theFileToAttach,
						filename, userId, handleTempFileDelete,
						enableMediaCleanup, messages);
			}
		}
		paramValues.put(PARAM_NAME_RESULT_CODE, PARAM_VALUE_RESULT_CODE_SUCCESS);

		return new PublishActionReturn(paramValues);
	}

	/**
	 * Runs only when theFileToAttach is non-null. The file is wrapped in a MediaFileItem and
	 * passed to the upload handler. The stored media is reloaded, its metadata is copied into a
	 * MediaImpl set on the field, and the form is saved. A FileUploadException becomes a
	 * RuntimeException naming the field id. The finally deletes the file when handleTempFileDelete
	 * is true, whether or not the upload succeeded.
	 */
	protected void createAttachment(Form theFormToAttachTo,
			FormField fileField, File theFileToAttach, String filename,
			String userId, boolean handleTempFileDelete,
			boolean enableMediaCleanup, Collection messages)
			throws FileNotFoundException, IOException, RuntimeException {
		FileFieldInfo fileFieldInfo;
		// We have a file to attach
		if (theFileToAttach != null) {
			try {
				fileFieldInfo = new FileFieldInfo(
						(FormFieldImpl) fileField);
				// set the media cleanup parameter
				fileFieldInfo.setEnableMediaCleanup(enableMediaCleanup);

				InputStream mediaIn = new FileInputStream(theFileToAttach);
				// The size is cast to int, so a file of 2^31 bytes or more wraps to a wrong and
				// possibly negative length; the modified time is passed as a decimal millisecond
				// string.
				MediaFileItem fileItem = new MediaFileItem("", filename, "", "",
						String.valueOf(theFileToAttach.lastModified()), mediaIn,
						(int) theFileToAttach.length());

				try {
					// Do the attachment
					FormFileUploadResult result = serviceLocator
							.getFormFileUploadHandler().handleFormFileUpload(
									fileItem, fileFieldInfo, theFormToAttachTo,
									userId);
					// Add to the form field
					Image image = serviceLocator.getImageHandler().loadImage(
							result.getMediaId());
					// The field gets the values the image handler holds for the stored media
					// rather than values from the upload result; the id string must parse as a
					// long.
					MediaImpl media = new MediaImpl();
					media.setMediaId(Long.parseLong(image.getId()));
					media.setMimeType(image.getContentType());
					media.setSourcePath(image.getSourceFilePath());
					media.setExt(image.getExtension());
					media.setSize(image.getSize());
					// The field is updated before saveForm, so the save persists the new
					// attachment.
					fileField.setFileMedia(media);

					// save the form
					serviceLocator.getFormLifecycle().saveForm(
							theFormToAttachTo, userId);

					messages.add(String.format(
							"Created form attachment for file field[%1$s]."
									+ "  The attachment has media id[%2$s] "
									+ "and source path[%3$s].",
							fileField.getFullPath(), media.getMediaId(),
							media.getSourcePath()));
				} catch (FileUploadException fue) {
					// %1$s is replaced with the file field id from fileFieldInfo, and the original
					// exception is kept as the cause.
					String newMessage = "Unable to attach file to file field [%1$s] because "
							+ "the \"out of band\" upload process failed. See inner "
							+ "exception for details.";
					newMessage = String.format(newMessage,
							fileFieldInfo.getFileFieldId());
					throw new RuntimeException(newMessage, fue);
				}
			} finally {
				// Remove the temporary file if requested
				try {
					// The delete result is ignored and any exception is swallowed, so an exception
					// from the upload still propagates.
					if (handleTempFileDelete) {
						theFileToAttach.delete();
					}
				} catch (Exception ex) {
				};
			}
		}
	}

	/**
	 * Looks for a FormFile using the field value as a media id. If none exists it adds a message,
	 * then throws when "Error If No Attachment Found" is Yes (ignoring case), and otherwise
	 * returns resultCode fail. If one exists, it clears the field's media and saves the form under
	 * userId. The presence check uses the form-file handler, while the success message reads the
	 * field's own media.
	 */
	protected PublishActionReturn removeAttachment(Form theForm,
			FormField fileField, String userId, HashMap paramMap,
			Collection messages) throws Exception {
		String paramValue;
		HashMap<Object, Object> paramValues = new HashMap<Object, Object>();
		// See if the file field has an attachment
		FormFile formFile = serviceLocator.getFormFileHandler()
				.getFormFileByMediaId(fileField.getValue());
		if (formFile == null) {
			String message = String.format("Field %1$s has no file attached.",
					fileField.getFullPath());
			messages.add(message);
			// See what the error handling mode is
			paramValue = super.getParamValue(paramMap,
					PARAM_NAME_ERROR_IF_NO_ATTACHMENT);
			if (PARAM_VALUE_BOOLEAN_YES.equalsIgnoreCase(paramValue)) {
				throw new Exception(message);
			} else {
				HashMap<String, String> values = new HashMap<String, String>();
				values.put(PARAM_NAME_RESULT_CODE, PARAM_VALUE_RESULT_CODE_FAIL);
				return new PublishActionReturn(values);
			}
		}
		/* remove the file attachment */
		String message = String.format(
				"Removed file attachment with media id[%1$s] and "
						+ "with source path of [%2$s]", fileField
						.getFileMedia().getMediaId(), fileField.getFileMedia()
						.getSourcePath());

		// This method only detaches the media from the field; it does not delete the stored media
		// or the FormFile.
		fileField.clearFileMedia();
		messages.add(message);

		serviceLocator.getFormLifecycle().saveForm(theForm, userId);
		paramValues.put(PARAM_NAME_RESULT_CODE, PARAM_VALUE_RESULT_CODE_SUCCESS);

		return new PublishActionReturn(paramValues);
	}

	/**
	 * Looks up the FormFile for the field's value. If there is none, it throws or returns fail
	 * with every copy key blank, depending on "Error If No Attachment Found". Otherwise it loads
	 * the attached media, copies six metadata values onto a new ImageImpl and into the return
	 * values, and streams the bytes into a temp file. It stores that file as a new image and
	 * reloads it to read the source unique id. The temp file is returned as the file variable
	 * copyMedia and is deleted only on failure.
	 */
	private PublishActionReturn copyMedia(FormField fileField,
			HashMap paramMap, Collection messages) throws Exception {
		String paramValue;
		HashMap<Object, Object> paramValues = new HashMap<Object, Object>();
		List<FileVariable> files = new ArrayList<FileVariable>();
		// See if the file field has an attachment
		FormFileImpl formFileByMediaId = serviceLocator.getFormFileHandler()
				.getFormFileByMediaId(fileField.getValue());

		if (formFileByMediaId == null) {
			String message = String.format("Field %1$s has no file attached.",
					fileField.getFullPath());
			messages.add(message);
			// See what the error handling mode is
			paramValue = super.getParamValue(paramMap,
					PARAM_NAME_ERROR_IF_NO_ATTACHMENT);
			if (PARAM_VALUE_BOOLEAN_YES.equalsIgnoreCase(paramValue)) {
				throw new Exception(message);
			} else {
				// On fail every copy key is still present with an empty value, so a reader of
				// these return values gets "" rather than a missing key.
				HashMap<String, String> values = new HashMap<String, String>();
				values.put(PARAM_NAME_ATTACHMENT_COPY_CONTENT_TYPE, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_EXTENSION, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_SIZE, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_PATH, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_TIMESTAMP, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_HOST, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_UNIQUE_ID, "");
				values.put(PARAM_NAME_ATTACHMENT_COPY_MEDIA_ID, "");
				values.put(PARAM_NAME_RESULT_CODE, PARAM_VALUE_RESULT_CODE_FAIL);
				return new PublishActionReturn(values);
			}
		}
		// Make a copy of the file
		Image mediaToCopy = serviceLocator.getImageHandler().loadImage(
				formFileByMediaId.getMediaId());

		// Make a copy of the media
		ImageImpl mediaCopy = new ImageImpl();

		// Each metadata value goes both onto the copy and into the return values; the id and
		// source unique id are left for storeImage to assign.
		mediaCopy.setContentType(mediaToCopy.getContentType());
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_CONTENT_TYPE,
				mediaToCopy.getContentType());

		mediaCopy.setExtension(mediaToCopy.getExtension());
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_EXTENSION,
				mediaToCopy.getExtension());

		mediaCopy.setSize(mediaToCopy.getSize());
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_SIZE, (mediaToCopy.getSize() != null ? mediaToCopy.getSize()
				.toString() : null));

		mediaCopy.setSourceFilePath(mediaToCopy.getSourceFilePath());
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_PATH,
				mediaToCopy.getSourceFilePath());

		mediaCopy.setSourceFileTimeStamp(mediaToCopy.getSourceFileTimeStamp());
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_TIMESTAMP,
				mediaToCopy.getSourceFileTimeStamp());

		mediaCopy.setSourceHost(mediaToCopy.getSourceHost());
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_HOST,
				mediaToCopy.getSourceHost());

		FileOutputStream out = null;
		InputStream in = null;
		// Make a temp file of the media
		File mediaFile = File.createTempFile("media_", "."
				+ mediaCopy.getExtension());

		// A read or write failure deletes the temp file and rethrows; the finally closes both
		// streams and swallows close errors.
		try {
			out = new FileOutputStream(mediaFile);

			in = new BufferedInputStream(serviceLocator.getImageHandler()
					.getImageInputStream(mediaToCopy.getId()));

			byte[] buffer = new byte[2048];
			int bytesRead = -1;

			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (Exception ex) {
			mediaFile.delete();
			throw ex;
		} finally {
			try {
				out.flush();
				out.close();
			} catch (Exception ex) {
			}
			;
			try {
				in.close();
			} catch (Exception ex) {
			}
		}

		// The temp file is read a second time to store it; storeImage returns the new media id,
		// which is set on mediaCopy.
		FileInputStream mediaFileIn = null;
		try {
			mediaFileIn = new FileInputStream(mediaFile);
			mediaCopy.setId(serviceLocator.getImageHandler().storeImage(
					mediaCopy, mediaFileIn));

			// Refresh the copy with the new unique source id
			mediaCopy = (ImageImpl) serviceLocator.getImageHandler()
					.loadImage(mediaCopy.getId());

			paramValues.put(PARAM_NAME_ATTACHMENT_COPY_SOURCE_UNIQUE_ID,
					mediaCopy.getSourceUniqueId());
		} catch (Exception ex) {
			mediaFile.delete();
			throw ex;
		} finally {
			try {
				mediaFileIn.close();
			} catch (Exception ex) {
			}
			;
		}

		// The message reports the source field's media, not the new copy.
		String message = String.format(
				"Copied file attachment with media id[%1$s] and "
						+ "with source path of [%2$s]", fileField
						.getFileMedia().getMediaId(), fileField.getFileMedia()
						.getSourcePath());

		messages.add(message);
		paramValues.put(PARAM_NAME_ATTACHMENT_COPY_MEDIA_ID, mediaCopy.getId());
		paramValues.put(PARAM_NAME_RESULT_CODE, PARAM_VALUE_RESULT_CODE_SUCCESS);

		// The temp file is handed back under the name copyMedia with the copy's content type and
		// is not deleted here.
		files.add(new FileSystemFile(PARAM_NAME_ATTACHMENT_COPY, mediaFile,
				mediaCopy.getContentType()));
		return new PublishActionReturn(paramValues, files
				.toArray(new FileVariable[0]));
	}

	/**
	 * Each call reads the current values from paramMap, so the list depends on the chosen mode
	 * and, in attach mode, on the target form and template. No mode value yields just the Mode
	 * option list.
	 */
	@Override
	public Parameter[] getParameters(HashMap paramMap) throws Exception {
		ArrayList<Parameter> parameters = new ArrayList<Parameter>();

		// Mode - Used for all modes
		String paramValue = super.getParamValue(paramMap, PARAM_NAME_MODE);
		parameters.add(super.makeOptionListParameter(PARAM_NAME_MODE,
				paramValue, null, PARAM_VALUES_MODE, true));

		if (PARAM_VALUE_MODE_MAKE_COPY.equalsIgnoreCase(paramValue)) {
			// form id
			paramValue = super.getParamValue(paramMap, PARAM_NAME_FORM_ID);
			parameters.add(super.makeParameter(PARAM_NAME_FORM_ID, paramValue));
			// field id
			paramValue = super
					.getParamValue(paramMap, PARAM_NAME_FILE_FIELD_ID);
			parameters.add(super.makeParameter(PARAM_NAME_FILE_FIELD_ID,
					paramValue));
			// error if no attachment
			paramValue = super.getParamValue(paramMap,
					PARAM_NAME_ERROR_IF_NO_ATTACHMENT,
					PARAM_VALUE_BOOLEAN_YES);
			// Copy defaults "Error If No Attachment Found" to Yes, so a field with no attachment
			// throws unless No is chosen; remove mode below defaults to No.
			parameters.add(super.makeOptionListParameter(
					PARAM_NAME_ERROR_IF_NO_ATTACHMENT,
					paramValue,
					"Error out if the file field specified has no attachment.",
					PARAM_VALUES_BOOLEAN, false));
		} else if (PARAM_VALUE_MODE_REMOVE_ATTACHMENT.equalsIgnoreCase(paramValue)) {
			// Only require a form id and a field id
			paramValue = super.getParamValue(paramMap, PARAM_NAME_FORM_ID);
			parameters.add(super.makeParameter(PARAM_NAME_FORM_ID, paramValue));
			// field id
			paramValue = super.getParamValue(paramMap, PARAM_NAME_FILE_FIELD_ID);
			parameters.add(super.makeParameter(PARAM_NAME_FILE_FIELD_ID, paramValue));
			// error if no attachment - default to false for this operation
			paramValue = super.getParamValue(paramMap,
					PARAM_NAME_ERROR_IF_NO_ATTACHMENT, PARAM_VALUE_BOOLEAN_NO);

			parameters.add(super.makeOptionListParameter(
					PARAM_NAME_ERROR_IF_NO_ATTACHMENT,
					paramValue,
					"Error out if the file field specified has no attachment.",
					PARAM_VALUES_BOOLEAN, false));
		} else if (PARAM_VALUE_MODE_ATTACH_FILE.equalsIgnoreCase(paramValue)) {
			// Form Id is added only when Existing Form is chosen, because Current Form uses the
			// form passed to execute.
			paramValue = super.getParamValue(paramMap, PARAM_NAME_ATTACH_TO_FORM,
					PARAM_VALUE_FORM_CURRENT);

			parameters.add(super.makeOptionListParameter(PARAM_NAME_ATTACH_TO_FORM,
					paramValue, "", PARAM_VALUES_ATTACH_TO_FORM, true));
			if (PARAM_VALUE_FORM_EXISTING.equalsIgnoreCase(paramValue)) {
				paramValue = super.getParamValue(paramMap, PARAM_NAME_FORM_ID);
				parameters.add(super.makeParameter(PARAM_NAME_FORM_ID,
						paramValue));
			}

			// The template - used to allow for selections from all attachment
			// fields
			paramValue = super.getParamValue(paramMap, PARAM_NAME_TEMPLATE,
					PARAM_VALUE_TEMPLATE_DEFAULT);

			FormTemplateHandler templateHandler = serviceLocator
					.getTemplateHandler();
			FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
			List<String> templateNames = new ArrayList<String>();
			// The placeholder is offered only while it is the current value, so once a template is
			// chosen it drops out of the options.
			if (PARAM_VALUE_TEMPLATE_DEFAULT.equals(paramValue)) {
				templateNames.add(paramValue);
			}

			for (FormTemplateDesc template : templates) {
				templateNames.add(template.getName());
			}

			parameters.add(super.makeOptionListParameter(
					PARAM_NAME_TEMPLATE,
					paramValue,
					null,
					templateNames.toArray(new String[0]), true));

			// File fields come from the chosen template, not from the form; doAttachments later
			// looks each one up on the target form and throws if it is missing there.
			if (!PARAM_VALUE_TEMPLATE_DEFAULT.equals(paramValue)) {
				String templateName = paramValue;
				/* Load the template */
				FormTemplate ftemplate = templateHandler
						.loadFormTemplate(templateName);
				FormField[] fields = ftemplate.getFormFields();
				// Template Order, the first option, is the default; only the exact string
				// "Alphabetically" triggers sorting.
				String[] options = { ("Template Order"), ("Alphabetically") };
				// a parameter to govern display order

				String displaySort = getParamValue(paramMap,
						PARAM_NAME_FIELD_DISPLAY_SORT, options[0]);

				// a way to select file fields from the
				// form - attachment or media id option
				// as well as a file parameter for each file field

				if (fields.length > 0) {
					parameters.add(super.makeSpaceParameter());
					parameters.add(super.makeHeaderParameter("Form File Fields"));
					parameters.add(super.makeOptionListParameter(
							PARAM_NAME_FIELD_DISPLAY_SORT, displaySort,
							FIELD_DISPLAY_SORT_DESCRIPTION,
							options, true));
					// Build up a list of file field parameters so that
					// we can satisfy the "Alphabetical" option
					List<Parameter> fileFieldParams = new ArrayList<Parameter>();

					// Only fields of type "file" get a parameter. Its name comes from
					// pp.getParamName on the field's full path, and the kind selects a file
					// parameter or a plain one for a media id. A kind matching neither value adds
					// no parameter for that field.
					for (FormField formField : fields) {
						if ("file".equalsIgnoreCase(formField.getType())) {
							/* only build parameters for file fields */
							// the actual file field
							paramValue = pp.getParamValue(paramMap,
									formField.getFullPath(), "");
							String paramName = pp.getParamName(formField
									.getFullPath());
							// File or media id?
							String attachmentKind = super.getParamValue(
									paramMap,
									String.format(PARAM_NAME_ATTACHMENT_KIND,
											paramName),
									PARAM_VALUE_ATTACHMENT_KIND_MEDIA_ID);

							if (PARAM_VALUE_ATTACHMENT_KIND_FILE
									.equalsIgnoreCase(attachmentKind)) {
								fileFieldParams.add(super.makeFileParameter(
										paramName, paramValue));
							} else if (PARAM_VALUE_ATTACHMENT_KIND_MEDIA_ID
									.equalsIgnoreCase(attachmentKind)) {
								fileFieldParams.add(super.makeParameter(
										paramName, paramValue));
							}
						}
					}
					// Determine if order needs to be altered
					if (options[1].equals(displaySort)) {
						// Sort these parameters in alphabetical order
						Collections.sort(fileFieldParams, new Comparator<Parameter>() {
							// Compares names in upper case, so the sort ignores case, and a null
							// parameter or name sorts as "". Example: "b_doc" and "A_doc" compare
							// as "B_DOC" and "A_DOC", putting A_doc first.
							public int compare(Parameter param1, Parameter param2) {
								String name1 = param1 == null ? ""
										: (param1.getName() == null ? ""
												: param1.getName());
								String name2 = param2 == null ? ""
										: (param2.getName() == null ? ""
												: param2.getName());
								return name1.toUpperCase().compareTo(
										name2.toUpperCase());
							};
						});
					}

					// Now add the file fields to the list of parameters
					for (Parameter fileFieldParam : fileFieldParams) {
						// Each field adds, in this order, a spacer, its kind selector, its cleanup
						// switch and then the field parameter itself.
						parameters.add(super.makeSpaceParameter());

						// First - select File or MediaId
						paramValue = super.getParamValue(paramMap, String
								.format(PARAM_NAME_ATTACHMENT_KIND,
										fileFieldParam.getName()),
								PARAM_VALUE_ATTACHMENT_KIND_MEDIA_ID);
						parameters.add(super.makeOptionListParameter(
								String.format(PARAM_NAME_ATTACHMENT_KIND,
										fileFieldParam.getName()),
								paramValue, null,
								PARAM_VALUES_ATTACHMENT_KIND, true));
						// Example: for a field parameter named N this builds "Enable File Cleanup?
						// N", the name doAttachments reads, defaulting to Yes.
						String paramName = String.format(PARAM_NAME_ENABLE_FILE_FIELD_FILE_CLEANUP, fileFieldParam.getName());
						paramValue = super.getParamValue(paramMap, paramName, PARAM_VALUE_BOOLEAN_YES);
						parameters.add(super.makeOptionListParameter(paramName, paramValue, null, PARAM_VALUES_BOOLEAN, true));
						parameters.add(fileFieldParam);
					}
				}
			}
		}
		return parameters.toArray(new Parameter[0]);
	}

	/**
	 * The ServiceLocator is built here, so this must run before execute or getParameters, which
	 * otherwise hit a null serviceLocator.
	 */
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.serviceLocator = new ServiceLocator(applicationContext);
	}

	@Override
	public String[] getReturnParamNames() {
		// Lists all nine return keys, though only copy mode fills any beyond resultCode.
		return new String[] {
				PARAM_NAME_RESULT_CODE,
				PARAM_NAME_ATTACHMENT_COPY_MEDIA_ID,
				PARAM_NAME_ATTACHMENT_COPY_CONTENT_TYPE,
				PARAM_NAME_ATTACHMENT_COPY_EXTENSION,
				PARAM_NAME_ATTACHMENT_COPY_SIZE,
				PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_PATH,
				PARAM_NAME_ATTACHMENT_COPY_SOURCE_FILE_TIMESTAMP,
				PARAM_NAME_ATTACHMENT_COPY_SOURCE_HOST,
				PARAM_NAME_ATTACHMENT_COPY_SOURCE_UNIQUE_ID };
	}

	@Override
	public FileVariable[] getFiles() {
		// Declares the single file variable copyMedia, the same name copyMedia uses for the temp
		// file it returns.
		return new FileVariable[] { new FileSystemFile(
				PARAM_NAME_ATTACHMENT_COPY) };
	}

	@Override
	public String getActionName() {
		return "FormAttachmentAction";
	}

	@Override
	public String getActionDescription() {
		return "Action that can create new attachments on forms via "
				+ "\"file fields\" and simplifies making copys of "
				+ "attachments of a form.";
	}
}
