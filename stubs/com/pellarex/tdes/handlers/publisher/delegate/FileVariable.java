/* Stand-in for the TDES server's file variable: a named file passed to or returned from an action. */
package com.pellarex.tdes.handlers.publisher.delegate;

import java.io.File;

public interface FileVariable {
    String getName();

    File getFile();

    String getMimeType();

    String getFileExtension();
}
