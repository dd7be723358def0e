/* Stand-in for the TDES server's record of a file attached to a form's file field. */
package com.pellarex.tdes;

public interface FormFile {
    String getMediaId();
}
