package com.nordedex.geneious.common;

/**
 * Obfuscated helper: only what its callers use is given here; it reports through {@link ErrorLogger}.
 */
public final class r {

    private r() {
    }

    /**
     * Reports an error, to the user when showToUser.
     */
    public static void a(Throwable e, boolean showToUser) {
        ErrorLogger.logError(e, showToUser);
    }

    /**
     * Logs an error with a message.
     */
    public static void a(String message, Throwable e) {
        ErrorLogger.logError(message, e);
    }
}
