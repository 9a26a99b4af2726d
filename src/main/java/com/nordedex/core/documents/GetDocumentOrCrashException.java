package com.nordedex.core.documents;

/** Thrown by getDocumentOrCrash when the document cannot be loaded. */
public class GetDocumentOrCrashException extends RuntimeException {
    public GetDocumentOrCrashException(String message) {
        super(message);
    }

    public GetDocumentOrCrashException(String message, Throwable cause) {
        super(message, cause);
    }
}
