package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.client.DataEntryClient;
import com.pellarex.tdes.client.media.Media;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.FileSystemFile;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteGetMedia extends RemoteFormAction {

    private static Logger logger = Logger.getLogger(RemoteGetMedia.class);

    // constants
    private static final String FORM_ID = "Form Id";

    // constants publisher variables
    private static final String FILESYSTEM_FILE = "FileSystemFile";
    private static final String MEDIA = "media";

    // constants for media type detection
    private static final Map<String, String> contentTypes;
    static {
        contentTypes = new HashMap<String, String>();
        contentTypes.put("application/pdf", "pdf");
        contentTypes.put("application/msword", "doc");
    }

    public PublishActionReturn execute(HashMap paramMap,
                                       Form publishForm,
                                       String publishTemplateName,
                                       Collection messages) throws Exception {

        // retrieve the form id
        Long formId = new Long(getParamValue(paramMap, FORM_ID, "0"));
        messages.add("Using formId [" + formId + "]");

        // access the remote tdes instance
        DataEntryClient dataEntryClient = super.getTdesClient();
        // get the form
        com.pellarex.tdes.client.form.Form form = dataEntryClient.getFormClient().getForm(formId);
        String imageId = form.getImageId();
        messages.add("Found imageId [" + imageId + "]");

        // get the media from the form
        Media media = dataEntryClient.getMediaClient().getMedia(imageId);
        // The whole media content is held in memory before it is written out.
        byte[] mediaBytes = dataEntryClient.getMediaClient().getMediaBytes(imageId);
        messages.add("Found file with byte size [" + mediaBytes.length + "]");

        // write out the file temp
        FileOutputStream out = null;
        InputStream in = null;
        File mediaFile = null;
        try {
            String fileName = "media_" + formId + System.currentTimeMillis();
            // Only the two mapped content types get a real suffix; any other type gets none.
            String extension = contentTypes.containsKey(media.getContentType()) ? "." + contentTypes.get(media.getContentType()) : "";
            // createTempFile adds its own random part after the prefix, and the time in the prefix
            // only helps tell files apart by name.
            mediaFile = File.createTempFile(fileName, extension);
            out = new FileOutputStream(mediaFile);
            in = new ByteArrayInputStream(mediaBytes);
            byte[] buffer = new byte[2048];
            int bytesRead = -1;
            // Reading from a byte array never blocks, so a 0-byte read only happens at the end and
            // the loop copies everything.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            messages.add("Successfully wrote file");
        } catch (IOException ioe) {
            // The write error is logged and rethrown, so no partial or empty file is returned.
            logger.error("Unable to write file in RemoteGetMedia", ioe);
            throw ioe;
        } finally {
            // If createTempFile or the FileOutputStream fails, out and in are null and are not
            // closed, so the first error is the one thrown.
            if (out != null) out.close();
            if (in != null) in.close();
        }

        // return publish action parameters
        FileVariable mediaParam = new FileSystemFile(MEDIA, mediaFile, media.getContentType());
        // No return values are set; only the media file is passed on.
        return new PublishActionReturn(new HashMap(), new FileVariable[] { mediaParam });
    }

    @Override
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter(FORM_ID, getParamValue(paramMap, FORM_ID), null));
        return params.toArray(new Parameter[params.size()]);
    }

    @Override
    public FileVariable[] getFiles() {
        // Declares a FileSystemFile variable besides media, though execute only ever returns
        // media.
        return new FileVariable[] { new FileSystemFile(MEDIA), new FileSystemFile(FILESYSTEM_FILE) };
    }

    @Override
    public String getActionDescription() {
        return "Returns a media item as a file object from the tdes media management layer of a remote tdes instance";
    }

    @Override
    public String getActionName() {
        return "RemoteGetMedia";
    }

}
