package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A database service could not do what it was asked.
 */
public class DatabaseServiceException extends Exception {

    private final boolean networkConnectionError;

    public DatabaseServiceException(String message, boolean isNetworkConnectionError) {
        super(message);
        this.networkConnectionError = isNetworkConnectionError;
    }

    public DatabaseServiceException(Throwable cause, String message, boolean isNetworkConnectionError) {
        super(message, cause);
        this.networkConnectionError = isNetworkConnectionError;
    }

    /** A failure that is not a network one; the form that ExceptionRules makes exceptions of a caller's choice with. */
    public DatabaseServiceException(String message, Throwable cause) {
        this(cause, message, false);
    }

    /**
     * @return the message to show the user: this exception's message, followed by its cause's if that differs
     */
    public String getUserMessage() {
        Throwable cause = getCause();
        if (cause == null || cause.getMessage() == null || cause.getMessage().equals(getMessage())) {
            return getMessage();
        }
        return getMessage() + ": " + cause.getMessage();
    }

    /**
     * @return true if the failure came from the network or a server rather than the request itself
     */
    public boolean isNetworkConnectionError() {
        return networkConnectionError;
    }
}
