/* Stand-in for the TDES server's form file upload: stores the file as media and records it on the form's field. */
package com.pellarex.tdes.handlers;

import com.pellarex.tdes.FileFieldInfo;
import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormFileHandler;
import com.pellarex.tdes.FormFileImpl;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.ImageImpl;

import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang.StringUtils;

public class FormFileUploadHandler {
    private final ImageHandler imageHandler;
    private final FormFileHandler formFileHandler;

    public FormFileUploadHandler(ImageHandler imageHandler, FormFileHandler formFileHandler) {
        this.imageHandler = imageHandler;
        this.formFileHandler = formFileHandler;
    }

    /** With media cleanup, the media the field held before is deleted. */
    public FormFileUploadResult handleFormFileUpload(MediaFileItem item, FileFieldInfo info, Form form, String user)
            throws FileUploadException {
        ImageImpl image = new ImageImpl();
        image.setSourceFilePath(item.getFileName());
        image.setSourceHost("");
        image.setContentType(StringUtils.isBlank(item.getContentType())
                ? URLConnection.guessContentTypeFromName(item.getFileName()) : item.getContentType());
        image.setSourceFileTimeStamp(Long.valueOf(item.getTimestamp()));
        String mediaId;
        try {
            mediaId = imageHandler.storeImage(image, item.getInputStream());
        } catch (IOException exc) {
            throw new FileUploadException("Unable to read the uploaded file [" + item.getFileName() + "]", exc);
        }
        String oldMediaId = form.getField(info.getFileFieldId()).getValue();
        if (info.isEnableMediaCleanup() && formFileHandler.getFormFileByMediaId(oldMediaId) != null) {
            imageHandler.deleteImage(oldMediaId);
        }
        FormFileImpl formFile = new FormFileImpl();
        formFile.setMediaId(mediaId);
        formFile.setUserName(user);
        formFileHandler.createFormFileAssociateForm(formFile, info.getFileFieldId(), form);
        return new FormFileUploadResult(mediaId);
    }
}
