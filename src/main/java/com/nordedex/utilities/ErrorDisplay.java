package com.nordedex.utilities;

/**
 * Where error messages from code without a window of its own are shown. The program installs a handler that shows
 * a dialog; until then they go to standard error.
 */
public class ErrorDisplay {

    public interface Handler {
        void showError(String message);
    }

    private static volatile Handler handler = null;

    public static void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    public static void showError(String message) {
        Handler h = handler;
        if (h != null) {
            h.showError(message);
        } else {
            System.err.println(message);
        }
    }
}
