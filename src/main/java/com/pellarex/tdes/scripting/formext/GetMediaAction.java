package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormFieldImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.Image;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.cms.ContentManagementService;
import com.pellarex.tdes.cms.Document;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.HTMLFormRenderer;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.FileSystemFile;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gets Media through the Media Management Layer
 * <hr>
 * Parameters:
 * <ul>
 * <li>
 * <i>Media Id:</i> the id to match the media file to get.</li>
 * <li>
 * <i>Meta-Data Only:</i> If this parameter is ON then the only meta-data
 * associated with the media files is returned and not the content itself.
 * <li>
 * <i>Detect Content Type:</i> If this parameter is ON then the action will do
 * detection on the mime type of the media.
 * </ul>
 * <p>
 * Returns <i>PublishActionReturn</i> <li>
 * <i>returnValues:</i> </li>
 * <ul>
 * <li><i>contentType:</i> The media content type if available.</li>
 * <li><i>extension:</i> The file extension.</li>
 * <li><i>mediaId:</i> The media id.</li>
 * <li><i>size:</i> The size of the file.</li>
 * <li><i>sourceFilePath:</i> The file path of the original file if available.</li>
 * <li><i>sourceFileTimestamp:</i> The last modified timestamp of the original
 * file on the originating machine.</li>
 * <li><i>sourceHost:</i> The host where the original file is located.</li>
 * <li><i>sourceUniqueId:</i> Another unique id if available.</li>
 * </ul>
 * <i>files:</i> <br>
 * Contains a file object with the media content.
 * </ul>
 */
public class GetMediaAction extends ThreadedPublishAction implements
		ApplicationContextAware {
	private static final String ID_TYPE="Id Type";
	private static final String MEDIA_ID="Media Id";
	private static final String FORM_ID="Form Id";
	private static final String CMS_ID="CMS Id";
	private static final String FILESYSTEM="File System";
	
	private static final String FILESYSTEM_PATH="File Path";
	private static final String DELETE_FILESYSTEM_FILE="Delete Original File";
	
	private static final String METADATA_ONLY="Meta-Data Only";
	private static final String YES="Yes";
	private static final String NO="No";
	private static final String FORM_MEDIA_TYPE="Form Media";
	private static final String FORM_MEDIA_DEFAULT="Default";
	private static final String FORM_MEDIA_WEB="Web Form";
	private static final String DETECT_CONTENT_TYPE="Detect Content Type";
	private static final String[] ID_TYPES = {MEDIA_ID,FORM_ID,CMS_ID,FILESYSTEM};
	private static final String[] YESNO = {YES,NO};
	private static final String[] FORM_MEDIA_TYPES = {FORM_MEDIA_DEFAULT,FORM_MEDIA_WEB};
	/* return value constants */
	private static final String MEDIA = "media";
	private static final String CONTENT_TYPE = "contentType";
	private static final String EXTENSION = "extension";
	private static final String ID = "mediaId";
	private static final String SIZE = "size";
	private static final String SOURCE_FILE_PATH = "sourceFilePath";
	private static final String SOURCE_FILE_TIMESTAMP = "sourceFileTimestamp";
	private static final String SOURCE_HOST = "sourceHost";
	private static final String SOURCE_UNIQUE_ID = "sourceUniqueId";

	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	private ServiceLocator serviceLocator;
	private Logger logger = Logger.getLogger("com.pellarex.tdes.scripting.formext");

	public PublishActionReturn execute(HashMap paramMap, Form publishForm,
			String publishTemplateName, Collection messages,
			PublishSession session) throws Exception {
		ImageHandler imageHandler = serviceLocator.getImageHandler();
		FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
		ContentManagementService cms = serviceLocator.getContentManagementService();

		/* get parameters */
		String idType = getParamValue(paramMap,ID_TYPE);
		/* get the media id and files from the tdes media layer */
		String mediaId=null;
		if(MEDIA_ID.equals(idType)){
			mediaId = getParamValue(paramMap, MEDIA_ID);
		}else if(FORM_ID.equals(idType)){
			//load form
			String userId = session.getReadOnlyValue("userId");
			String formId = getParamValue(paramMap, FORM_ID);
			// The form id must parse as a long; a blank or non-numeric value throws
			// NumberFormatException before any form is loaded.
			Form form = formLifecycle.loadFormReadOnly(new Long(formId), userId);
			//check media type
			String formMediaType = getParamValue(paramMap, FORM_MEDIA_TYPE,FORM_MEDIA_DEFAULT);
			// Defaults to Default when the parameter is absent; a form whose editor is the web
			// form editor is rendered as HTML even when Default is chosen, so it never reaches the
			// media layer lookup.
			if(FORM_MEDIA_WEB.equals(formMediaType) ||
					FormEditor.WEB_FORM.equals(form.getFormEditor())){
				return getFormAsHtml(form,messages);
			}
			mediaId = form.getImageId();
		}else if(CMS_ID.equals(idType)){
			String cmsId = getParamValue(paramMap, CMS_ID);
			// Parsing happens before the lookup, so an empty CMS Id fails with
			// NumberFormatException rather than a lookup miss.
			Document doc = cms.getDocument(Long.parseLong(cmsId));
			mediaId = doc.getMediaId();
		}else if(FILESYSTEM.equals(idType)){
			String detectContentType = getParamValue(paramMap, DETECT_CONTENT_TYPE,NO);
			String fileSystemPath = getParamValue(paramMap, FILESYSTEM_PATH);
			FileVariable fileVariable = new FileSystemFile(MEDIA, fileSystemPath);
			/* get meta-data */
			HashMap returnParams = new HashMap();
			/* parse millis into String timestamp value */
			String timestamp = "";
			// lastModified returns a primitive long that is autoboxed, so this null check always
			// passes; a missing file yields 0 and formats as the epoch.
			Long sourceFileTimestamp = fileVariable.getFile().lastModified();
			if (sourceFileTimestamp != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
				timestamp = sdf.format(new Date(fileVariable.getFile().lastModified()));
			}
			returnParams.put(EXTENSION, nullSafeToString(fileVariable.getFileExtension()));
			returnParams.put(SIZE, nullSafeToString(fileVariable.getFile().length()));
			returnParams.put(SOURCE_FILE_PATH, nullSafeToString(fileVariable.getFile().getAbsolutePath()));
			returnParams.put(SOURCE_FILE_TIMESTAMP, timestamp);
			String deleteOriginalFile = getParamValue(paramMap, DELETE_FILESYSTEM_FILE,NO);
			// Only the exact value No triggers the copy; any other value, including a lower-case
			// no, hands the original file to the return value.
			if(NO.equals(deleteOriginalFile)){
				//create a temporary copy to prevent deletion of the original file when the publish action delegate cleans up its variables
				File temp = File.createTempFile("tempmedia", ("."+fileVariable.getFileExtension()));
				//write contents
				FileInputStream fistream=null;
				FileOutputStream fostream = null;
				try{
					fistream = new FileInputStream(fileVariable.getFile());
					fostream = new FileOutputStream(temp);
					copyLarge(fistream, fostream);
					// Detection runs on the copy after copyLarge returns, but the output stream is
					// still open here, so buffered bytes not yet flushed would not be seen.
					if(YES.equalsIgnoreCase(detectContentType)){
						try{
							//no need to write to temp since this is already a copy
							detectContentTypeMeta(returnParams, temp, messages);
						}catch(Exception e){
							//ignore
						}
					}
					FileVariable tempFileVariable = new FileSystemFile(MEDIA,temp);
					return new PublishActionReturn(returnParams,
							new FileVariable[] { tempFileVariable });
				}finally{
					// Each close is wrapped separately so a null stream from a failed open does
					// not stop the other from closing.
					try{fistream.close();}catch(Exception e){}
					try{fostream.close();}catch(Exception e){}
				}
			}else{
				// Without a copy, the returned variable points at the original file, and the
				// delegate's cleanup of its variables removes it.
				if(YES.equalsIgnoreCase(detectContentType)){
					try{
						detectContentTypeMeta(returnParams, fileVariable.getFile(), messages);
					}catch(Exception e){
						//ignore
					}
				}
				return new PublishActionReturn(returnParams,
						new FileVariable[] { fileVariable });				
			}
		}else{
			//invalid id type return error
			throw new Exception("Invalid id type");
		}
		
		
		/* fetch the Image from tdes media layer and get meta-data */
		HashMap returnParams = new HashMap();
		// Recorded before loading so the id is visible in the messages even when loadImage fails.
		messages.add("Media Id: ["+mediaId+"]");
		Image image = imageHandler.loadImage(mediaId);
		
		/* parse millis into String timestamp value */
		String timestamp = "";
		Long sourceFileTimestamp = image.getSourceFileTimeStamp();
		if (sourceFileTimestamp != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
			// Format example: 1700000000123 millis renders as month/day/year
			// hours:minutes:seconds:millis with three-digit millis, in the server's default time
			// zone.
			timestamp = sdf.format(new Date(image.getSourceFileTimeStamp()));
		}
		returnParams.put(CONTENT_TYPE, nullSafeToString(image
				.getContentType()));
		returnParams.put(EXTENSION, nullSafeToString(image.getExtension()));
		returnParams.put(ID, nullSafeToString(image.getId()));
		returnParams.put(SIZE, nullSafeToString(image.getSize()));
		returnParams.put(SOURCE_FILE_PATH, nullSafeToString(image.getSourceFilePath()));
		returnParams.put(SOURCE_FILE_TIMESTAMP, timestamp);
		returnParams.put(SOURCE_HOST, nullSafeToString(image.getSourceHost()));
		returnParams.put(SOURCE_UNIQUE_ID, nullSafeToString(image.getSourceUniqueId()));
	        
		String detectContentType = getParamValue(paramMap, DETECT_CONTENT_TYPE,NO);
		
		/* parameter to determine if meta-data only is desired */
		if (NO.equals(getParamValue(paramMap, METADATA_ONLY,NO))) {
			/* create temp file for media stuff */
			File mediaFile = writeOutMediaToTemp(image, nullSafeToString(image.getExtension()));
			if(YES.equalsIgnoreCase(detectContentType)){
				//must write out a temp file based on the original file extension and
				//not the media file extension since new mime detection may take
				//the declared extension into account.
				File tempFile = writeOutMediaToTemp(image, getExtension(image.getSourceFilePath()));
				try{
					detectContentTypeMeta(returnParams, tempFile, messages);
				}finally{
					// The detection copy is removed in every case; only mediaFile is handed to the
					// caller.
					try{tempFile.delete();}catch(Exception e){}
				}
			}
			
			/* return temp file and meta-data */
			FileVariable mediaParam = new FileSystemFile(MEDIA, mediaFile, (String) returnParams.get(CONTENT_TYPE));
			return new PublishActionReturn(returnParams,
					new FileVariable[] { mediaParam });
		}else{
			// meta-data only: detection still needs a temporary copy of the content
			if(YES.equalsIgnoreCase(detectContentType)){
				File tempFile = writeOutMediaToTemp(image, getExtension(image.getSourceFilePath()));
				try{
					detectContentTypeMeta(returnParams, tempFile, messages);
				}finally{
					try{tempFile.delete();}catch(Exception e){}
				}
			}
			return new PublishActionReturn(returnParams);
		}
	}
	
	/**
	 * Returns the text after the last dot, or an empty string when there is none; for "a.tar.gz"
	 * this gives "gz". Throws on null input.
	 */
	private String getExtension(String filename){
		int index = filename.lastIndexOf(".");
		return (index<0) ? "" : filename.substring(index + 1);
	}
	private File writeOutMediaToTemp(Image image,String extension) throws IOException{
		ImageHandler imageHandler = serviceLocator.getImageHandler();
		File tempFile = File.createTempFile("temp_", ("."+extension));
		FileOutputStream out = null;
		InputStream in = null;
		try {
			out = new FileOutputStream(tempFile);
			in = new BufferedInputStream(imageHandler.getImageInputStream(image.getId()));
			byte[] buffer = new byte[2048];
			int bytesRead = -1;
			// Loop ends on a read of 0 as well as -1, which is the same for a blocking stream that
			// returns at least one byte until end of stream.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			try {
				// If out.close throws or out is null, in.close is skipped, so the input stream can
				// stay open.
				out.close();
				in.close();
			} catch (Exception e) {
			}
		}
		return tempFile;
	}
	@SuppressWarnings("deprecation")
	private void detectContentTypeMeta(HashMap returnParams,File file,Collection messages){
		// Detectors are registered on the static MimeUtil on every call, so registration state is
		// shared across all actions and threads.
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.OpendesktopMimeDetector");
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.WindowsRegistryMimeDetector");
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
		List<String> contentTypes = new ArrayList<String>(mimeTypesAsStringList(MimeUtil.getMimeTypes(file)));
		// Takes the first entry after sorting by descending specificity, so the most specific type
		// wins; throws if no types come back.
		String newContentType = contentTypes.get(0);
		if (!MimeUtil2.UNKNOWN_MIME_TYPE.getMediaType().toString().equalsIgnoreCase(newContentType) &&
		            !MimeUtil2.DIRECTORY_MIME_TYPE.getMediaType().toString().equalsIgnoreCase(newContentType)) {
		            // only set the values if its not a directory or unknown
			messages.add("Detected content type is ["+newContentType+"]");
			returnParams.put(CONTENT_TYPE, nullSafeToString(newContentType));
			// The extension becomes the temp file's own suffix, which is the source file's
			// extension when detection ran on the copy from writeOutMediaToTemp.
			returnParams.put(EXTENSION,nullSafeToString(getExtension(file.getName())));
		}else{
			messages.add("Content type was unknown or a directory.  Using given content type.");
		}
	}
	@SuppressWarnings("unchecked")
	private List<String> mimeTypesAsStringList(Collection<MimeType> collectionOfMimeTypes) {
		List<MimeType> mimeTypesList = new ArrayList<MimeType>(collectionOfMimeTypes);

		// Sorts descending by specificity; two types with equal specificity keep their input order
		// because Collections.sort is stable.
		Collections.sort(mimeTypesList, new Comparator<MimeType>() {
			public int compare(MimeType o1, MimeType o2) {
				return Integer.compare(o2.getSpecificity(), o1.getSpecificity());
			}
		});

		List<String> mimeTypes = new ArrayList<String>();
		for (MimeType mimeType : mimeTypesList) {
			mimeTypes.add(mimeType.toString());
		}
		return mimeTypes;
	}
	
	
	/**
	 * Returns the given form as HTML file
	 * @param form Form
	 * @return PublishActionReturn
	 */
	@SuppressWarnings("unchecked")
	private PublishActionReturn getFormAsHtml(Form form,Collection messages) throws Exception{
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		// getTemplateId and getTemplateVersion are unboxed, so a form without a template fails
		// here with a NullPointerException.
		FormTemplate ftemplate = templateHandler.loadFormTemplate(form.getTemplateId().longValue(), form.getTemplateVersion().longValue());
		for(int i=0;i<form.getFieldCount();i++){
			FormFieldImpl field = (FormFieldImpl)form.getField(i);
			FormField tfield = ftemplate.getFormField(field.getFullPath());
			// Field types are copied from the template before rendering; a field path missing from
			// the template throws a NullPointerException on tfield.
			field.setType(tfield.getType());
		}
		File htmlFile = File.createTempFile("media_", ".html");
		FileOutputStream out = new FileOutputStream(htmlFile);
		HTMLFormRenderer formRenderer = serviceLocator.getHtmlFormRenderer();
		logger.info("$$$-> ["+formRenderer.getWebApplicaitonBasePath()+"]");
		// The stream is closed even if renderHTML throws, so no temp file handle stays open.
		try {
			formRenderer.renderHTML(form, out);
		} finally {
			out.close();
		}
		FileVariable htmlFileVar = new FileSystemFile(MEDIA, htmlFile, "text/html");
		/* placeholder meta-data */
		HashMap returnParams = new HashMap();
		returnParams.put(CONTENT_TYPE, "text/html");
		returnParams.put(EXTENSION, "html");
		// Empty strings rather than absent keys keep every name from getReturnParamNames present
		// for later steps.
		returnParams.put(ID, "");
		returnParams.put(SIZE, String.valueOf(htmlFile.length()));
		returnParams.put(SOURCE_FILE_PATH, "");
		returnParams.put(SOURCE_FILE_TIMESTAMP, "");
		returnParams.put(SOURCE_HOST, "");
		returnParams.put(SOURCE_UNIQUE_ID, "");
		return new PublishActionReturn(returnParams, new FileVariable[] { htmlFileVar });		
		
	}
	
	private String nullSafeToString(Object obj) {
		if (obj == null)
			return "";
		return obj.toString();
	}

	public Parameter[] getParameters(HashMap paramMap) throws Exception {
		List params = new ArrayList();
		/* get parameters */
		String idType = getParamValue(paramMap, ID_TYPE,MEDIA_ID);
		params.add(new Parameter(ID_TYPE,
				idType,
				null,
				ID_TYPES,true));
		if(FILESYSTEM.equals(idType)){
			params.add(new Parameter(FILESYSTEM_PATH,
					getParamValue(paramMap, FILESYSTEM_PATH,""),
					"Path to the file on the file system"));
			params.add(new Parameter(DELETE_FILESYSTEM_FILE,
					getParamValue(paramMap, DELETE_FILESYSTEM_FILE,YES),
					"If <i>Yes</i> the original file will be deleted after this action completes successfully.",
					YESNO));
		}else{
			// The parameter is named after the chosen id type, so Media Id, Form Id and CMS Id
			// each hold their own value in paramMap.
			params.add(new Parameter(idType,
					getParamValue(paramMap, idType,""),
					null));
			if(FORM_ID.equals(idType)){
				params.add(new Parameter(FORM_MEDIA_TYPE,
						getParamValue(paramMap, FORM_MEDIA_TYPE,FORM_MEDIA_DEFAULT),
						null,
						FORM_MEDIA_TYPES));
			}
			params.add(new Parameter(METADATA_ONLY,
					getParamValue(paramMap, METADATA_ONLY,NO),
					"If <i>Yes</i> returns only the meta-data for the media item. Media content will not be set in the <i>media</i> return value.",
					YESNO));
		}
		String detectContentType = getParamValue(paramMap, DETECT_CONTENT_TYPE,NO);
		params.add(new Parameter(DETECT_CONTENT_TYPE,
				detectContentType,
				"If <i>Yes</i> the action will try to detect the content type of the file instead of using what was given by the upload agent.",
				YESNO));
		return (Parameter[]) params.toArray(new Parameter[params.size()]);
	}

	public String[] getReturnParamNames() {
		return new String[] { CONTENT_TYPE, EXTENSION, ID, SIZE,
				SOURCE_FILE_PATH, SOURCE_FILE_TIMESTAMP, SOURCE_HOST,
				SOURCE_UNIQUE_ID };
	}

	public FileVariable[] getFiles() {
		return new FileVariable[] { new FileSystemFile(MEDIA) };
	}

	public String getActionDescription() {
		return "Returns a media item as a file object from the tdes media management layer";
	}

	public String getActionName() {
		return "GetMedia";
	}

	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		this.serviceLocator = new ServiceLocator(ctx);
	}
	/**
	 * Copies until end of stream and returns the byte count; neither stream is closed or flushed
	 * here.
	 */
	public long copyLarge(InputStream input, OutputStream output)
			throws IOException {
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			long count = 0L;
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
			    output.write(buffer, 0, n);
			    count += n;
			}
			return count;
			}
}
