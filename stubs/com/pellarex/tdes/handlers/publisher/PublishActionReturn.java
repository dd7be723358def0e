/* Stand-in for the TDES server's result of a publish action: return values, files and iterable rows. */
package com.pellarex.tdes.handlers.publisher;

import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.handlers.publisher.delegate.IterableResults;

import java.util.HashMap;

public class PublishActionReturn {
    private final HashMap returnValues;
    private final FileVariable[] files;
    private final IterableResults iterableResults;

    public PublishActionReturn() {
        this(new HashMap());
    }

    public PublishActionReturn(HashMap returnValues) {
        this(returnValues, new FileVariable[0], null);
    }

    public PublishActionReturn(HashMap returnValues, FileVariable[] files) {
        this(returnValues, files, null);
    }

    public PublishActionReturn(HashMap returnValues, IterableResults iterableResults) {
        this(returnValues, new FileVariable[0], iterableResults);
    }

    private PublishActionReturn(HashMap returnValues, FileVariable[] files, IterableResults iterableResults) {
        this.returnValues = returnValues;
        this.files = files;
        this.iterableResults = iterableResults;
    }

    public HashMap getReturnValues() {
        return returnValues;
    }

    public FileVariable[] getFiles() {
        return files;
    }

    /** The rows, or null when the action gives none. */
    public IterableResults getIterableResults() {
        return iterableResults;
    }
}
