/* Stand-in for the remote TDES client's form field. */
package com.pellarex.tdes.client.form;

import com.pellarex.media.MediaImpl;
import com.pellarex.tdes.client.media.Media;

public class FormField {
    private final com.pellarex.tdes.FormField field;

    FormField(com.pellarex.tdes.FormField field) {
        this.field = field;
    }

    public String getFullPath() {
        return field.getFullPath();
    }

    public String getType() {
        return field.getType();
    }

    public void setValue(String value) {
        field.setValue(value);
    }

    /** Attaches saved remote media to a file field. */
    public void setFileMedia(Media media) {
        MediaImpl fileMedia = new MediaImpl();
        fileMedia.setMediaId(Long.parseLong(media.getId()));
        fileMedia.setMimeType(media.getContentType());
        field.setFileMedia(fileMedia);
    }
}
