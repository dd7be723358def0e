/* Stand-in for the TDES server's form field: a list of values, each with an optional label. */
package com.pellarex.tdes;

import com.pellarex.media.Media;

public interface FormField extends FormComponent {
    String getType();

    /** The first value, or null. */
    String getValue();

    /** The value at index, or null past the end. */
    String getValue(int index);

    String[] getValues();

    int getValueCount();

    String getValueLabel(int index);

    /** Makes value the only value. */
    void setValue(String value);

    void removeValue(int index);

    Media getFileMedia();

    /** Attaches media to a file field; its id becomes the value. */
    void setFileMedia(Media media);

    void clearFileMedia();
}
