/* Stand-in for the TDES server's file variable of a file on disk. */
package com.pellarex.tdes.handlers.publisher.delegate;

import java.io.File;
import java.net.URLConnection;

public class FileSystemFile implements FileVariable {
    private final String name;
    private final File file;
    private final String mimeType;

    /** Declares a file variable, with no file yet. */
    public FileSystemFile(String name) {
        this(name, (File) null);
    }

    public FileSystemFile(String name, String path) {
        this(name, new File(path));
    }

    public FileSystemFile(String name, File file) {
        this(name, file, file == null ? null : URLConnection.guessContentTypeFromName(file.getName()));
    }

    public FileSystemFile(String name, File file, String mimeType) {
        this.name = name;
        this.file = file;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileExtension() {
        String fileName = file.getName();
        return fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
    }
}
