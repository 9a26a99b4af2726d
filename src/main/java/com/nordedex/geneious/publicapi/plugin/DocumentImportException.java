package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown when a file cannot be imported. The nested Canceled marks an import the user (or the
 * importer itself) stopped, which callers treat as a cancel rather than as a failure.
 */
public class DocumentImportException extends Exception {

    public DocumentImportException(String message) {
        super(message);
    }

    public DocumentImportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The import was cancelled; no error is reported to the user.
     */
    public static class Canceled extends DocumentImportException {
        public Canceled() {
            super("Canceled");
        }
    }
}
