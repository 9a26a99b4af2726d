package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown when an operation (or anything run as part of one) can not go on. The message is meant for the user.
 */
public class DocumentOperationException extends Exception {

    public DocumentOperationException() {
        super();
    }

    public DocumentOperationException(String message) {
        super(message);
    }

    public DocumentOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentOperationException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * @return whether this (or an exception that caused it) is a cancellation
     */
    public boolean isCanceled() {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof Canceled) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /**
     * Thrown when the user cancelled the operation; callers report nothing for it.
     */
    public static class Canceled extends DocumentOperationException {
        public Canceled() {
            super("Operation cancelled");
        }

        public Canceled(String message) {
            super(message);
        }

        public Canceled(Throwable cause) {
            super("Operation cancelled", cause);
        }
    }
}
