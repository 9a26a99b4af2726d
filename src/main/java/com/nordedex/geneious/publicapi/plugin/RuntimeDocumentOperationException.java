package com.nordedex.geneious.publicapi.plugin;

/**
 * Carries a {@link DocumentOperationException} through code that can not throw checked exceptions.
 */
public class RuntimeDocumentOperationException extends RuntimeException {

    public RuntimeDocumentOperationException(DocumentOperationException cause) {
        super(cause.getMessage(), cause);
    }
}
