package com.nordedex.core.documents;

/** The plugin document of an annotated document could not be loaded. */
public class DocumentLoadException extends Exception {
    public DocumentLoadException(String message) {
        super(message);
    }

    public DocumentLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentLoadException(Throwable cause) {
        super(cause);
    }
}
