/*
 * Sends every logging, reporting and showing entry point into one private logError. logError
 * unwraps wrapper exceptions and writes the error to log4j. It sends a one-line summary to
 * TalkbackClient unless the message names a problem with the computer. When asked, and when a
 * display exists, it shows a dialog on the Swing event thread. The public overloads differ only in
 * the title, parent, details, icon, show flag and follow-up Runnable they pass on, while the
 * helpers sort messages against fixed text lists, add user hints and turn throwables into strings.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import org.apache.log4j.Logger;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

/**
 * Logs errors and, where asked and a screen is present, tells the user about them.
 * Errors are written to the log; unexpected ones (bugs) are also reported locally through {@link TalkbackClient}.
 */
public class ErrorLogger {

    /**
     * The support URL is read once, when the class loads, and is added to dialogs about errors not
     * caused by the computer's state.
     */
    public static final String SUPPORT_TEXT = "If the problem persists, please contact support (" + ProductInfo.Links.getSupportUrl() + ").";

    private static final Logger logger = Logger.getLogger(ErrorLogger.class);

    /** Messages of errors caused by the computer's state, not by a fault in the program. */
    private static final String[] ENVIRONMENT_MESSAGES = {"No space left on device", "There is not enough space on the disk",
            "Read-only file system", "Permission denied", "Access is denied", "Disk quota exceeded"};
    /**
     * Matched as substrings of an error message by shouldRethrow, which friendlyMessage uses to
     * add an out-of-memory hint.
     */
    private static final String[] MEMORY_MESSAGES = {"OutOfMemoryError", "Java heap space", "GC overhead limit exceeded"};

    /**
     * Marked volatile so that a value written by initialize on one thread is visible to others.
     */
    private static volatile boolean initialized = false;

    /** Makes uncaught errors on the event thread go to this logger. Called once the main window is built. */
    public static void initialize() {
        initialized = true;
    }

    // ---- log only (optionally showing) ----

    public static void log(Throwable e) {
        // The log overloads without a flag pass false for showing, while logError(String,
        // Throwable), logException, report and handleException(Throwable) pass true.
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, false, null);
    }

    public static void log(String message, Throwable e) {
        logError(message, e, null, null, Dialogs.DialogIcon.ERROR, false, null);
    }

    public static void log(Throwable e, boolean showToUser) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, showToUser, null);
    }

    public static void log(Throwable e, boolean showToUser, String title, Dialogs.DialogIcon icon) {
        logError(title, e, null, null, icon, showToUser, null);
    }

    public static void logError(String message, Throwable e) {
        logError(message, e, null, null, Dialogs.DialogIcon.ERROR, true, null);
    }

    public static void logError(Throwable e, boolean showToUser) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, showToUser, null);
    }

    public static void logErrorDetails(String message, Throwable e, Component parent, String details, Dialogs.DialogIcon icon, boolean showToUser) {
        logError(message, e, parent, details, icon, showToUser, null);
    }

    public static void logException(Throwable e) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, true, null);
    }

    /**
     * @param afterErrorLogged run once the error is logged (and, if shown, the user closed the message); may be null
     */
    public static void logException(Throwable e, Runnable afterErrorLogged) {
        // The Runnable runs after the dialog closes, or straight away on the calling thread when
        // nothing is shown.
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, true, afterErrorLogged);
    }

    public static void logUncaught(Thread thread, Throwable e, Runnable afterErrorLogged) {
        // The thread's name goes into the title; a null thread is shown as "?".
        logError("Uncaught error in thread \"" + (thread == null ? "?" : thread.getName()) + "\"", e, null, null, Dialogs.DialogIcon.ERROR, true, afterErrorLogged);
    }

    public static void logHang(String stackTrace) {
        // A hang is logged as a warning, and only "Hang " followed by the text up to the first
        // newline of the stack trace goes to TalkbackClient.
        logger.warn("The user interface has stopped responding:\n" + stackTrace);
        TalkbackClient.report("Hang " + firstLine(stackTrace));
    }

    public static void logHangRecovered() {
        logger.info("The user interface is responding again");
    }

    // ---- report: log and show ----

    public static void report(String message, Throwable e) {
        logError(message, e, null, null, Dialogs.DialogIcon.ERROR, true, null);
    }

    public static void report(Throwable e, boolean showToUser, String title, Dialogs.DialogIcon icon) {
        logError(title, e, null, null, icon, showToUser, null);
    }

    public static void reportError(Throwable e) {
        report(null, e);
    }

    public static void reportError(String message, Throwable e) {
        report(message, e);
    }

    public static void reportError(Throwable e, boolean showToUser) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, showToUser, null);
    }

    public static void reportError(Throwable e, boolean showToUser, String title, Dialogs.DialogIcon icon) {
        logError(title, e, null, null, icon, showToUser, null);
    }

    public static void reportError(String message, Throwable e, Component parent, String details, Dialogs.DialogIcon icon, boolean showToUser) {
        logError(message, e, parent, details, icon, showToUser, null);
    }

    public static void showError(Throwable e, boolean showToUser) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, showToUser, null);
    }

    public static void showError(Throwable e, boolean showToUser, String title, Dialogs.DialogIcon icon) {
        logError(title, e, null, null, icon, showToUser, null);
    }

    public static void showErrorWithTitle(Throwable e, boolean showToUser, String title, Dialogs.DialogIcon icon) {
        logError(title, e, null, null, icon, showToUser, null);
    }

    public static void handleException(Throwable e) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, true, null);
    }

    public static void handleException(Throwable e, boolean showToUser) {
        logError(null, e, null, null, Dialogs.DialogIcon.ERROR, showToUser, null);
    }

    private static void logError(String title, Throwable e, final Component parent, String details, final Dialogs.DialogIcon icon,
                                 boolean showToUser, final Runnable afterErrorLogged) {
        // Wrappers are stripped first, so the log, the report and the dialog all describe the
        // underlying error.
        Throwable cause = unwrapCause(e);
        String message = cause == null ? null : cause.getMessage();
        // For example, title "Save" and message "Disk quota exceeded" give the log text "Save:
        // Disk quota exceeded"; details, if any, follow on a new line.
        String logText = (title == null ? "" : title + ": ") + (message == null ? "" : message) + (details == null ? "" : "\n" + details);
        logger.error(logText, cause);
        // An environmental message is not sent to TalkbackClient, and its dialog leaves out the
        // support text.
        boolean environmental = message != null && isIgnorableMessage(message);
        // A null throwable is only logged, never reported.
        if (!environmental && cause != null) {
            TalkbackClient.report(cause.getClass().getName() + ": " + message + " at " + describeOrigin(cause));
        }
        // When nothing is shown, the follow-up runs at once on the caller's thread.
        if (!showToUser || Geneious.isHeadless() || GraphicsEnvironment.isHeadless()) {
            if (afterErrorLogged != null) {
                afterErrorLogged.run();
            }
            return;
        }
        final String dialogTitle = title == null ? "Error" : title;
        // An empty or missing message falls back to the simple class name, or to the title if
        // there is no cause; for example, a NullPointerException with no message shows
        // "NullPointerException" followed by the support text.
        final String dialogText = (message == null || message.length() == 0 ? (cause == null ? dialogTitle : cause.getClass().getSimpleName()) : friendlyMessage(message))
                + (environmental ? "" : "\n\n" + SUPPORT_TEXT);
        Runnable show = new Runnable() {
            public void run() {
                try {
                    Dialogs.showMessageDialog(dialogText, dialogTitle, parent, icon);
                } finally {
                    if (afterErrorLogged != null) {
                        afterErrorLogged.run();
                    }
                }
            }
        };
        // On any other thread the dialog is queued, so logError returns before the dialog appears
        // and the follow-up runs later on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    private static String describeOrigin(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        // Only the top stack frame is named; an empty trace gives "?".
        return trace.length == 0 ? "?" : trace[0].toString();
    }

    private static String firstLine(String text) {
        if (text == null) return "";
        int newline = text.indexOf('\n');
        return newline < 0 ? text : text.substring(0, newline);
    }

    // ---- helpers ----

    /** @return true if the error message tells of a problem with the computer (full disk, no permission) rather than a bug */
    public static boolean isIgnorableMessage(String message) {
        // Matching is by case-sensitive substring, so "permission denied" in lower case is not
        // recognised.
        if (message == null) return false;
        for (String m : ENVIRONMENT_MESSAGES) {
            if (message.contains(m)) return true;
        }
        return false;
    }

    /** @return true if an error with this message must be passed on unchanged (running out of memory) */
    public static boolean shouldRethrow(String message) {
        if (message == null) return false;
        for (String m : MEMORY_MESSAGES) {
            if (message.contains(m)) return true;
        }
        return false;
    }

    /** @return the message with a hint added where the cause is a known state of the computer */
    public static String friendlyMessage(String message) {
        if (message == null) return "";
        // The hints are tested in this order and only the first match is added, so a message
        // naming both a full disk and a denied permission gets only the disk hint.
        if (message.contains("No space left on device") || message.contains("There is not enough space on the disk")) {
            return message + "\n\nYour disk is full. Free some space and try again.";
        }
        if (message.contains("Permission denied") || message.contains("Access is denied") || message.contains("Read-only file system")) {
            return message + "\n\nYou don't have permission to write there.";
        }
        // For example, "Java heap space" gets a note, with the product name, that the program ran
        // out of memory.
        if (shouldRethrow(message)) {
            return message + "\n\n" + ProductInfo.getName() + " ran out of memory.";
        }
        return message;
    }

    /** Strips wrappers (InvocationTargetException, ExecutionException, bare RuntimeException wrappers) off an error. */
    public static Throwable unwrapCause(Throwable e) {
        Throwable t = e;
        // Unwrapping stops at a throwable that is its own cause. A RuntimeException is unwrapped
        // only if it is exactly that class and its message is null or equals its cause's toString,
        // which is what new RuntimeException(cause) produces. For example,
        // RuntimeException(IOException("x")) has the message "java.io.IOException: x" and unwraps
        // to the IOException.
        while (t != null && t.getCause() != null && t.getCause() != t
                && (t instanceof InvocationTargetException || t instanceof ExecutionException
                || (t.getClass() == RuntimeException.class && (t.getMessage() == null || t.getMessage().equals(t.getCause().toString()))))) {
            t = t.getCause();
        }
        return t;
    }

    public static Throwable getRootCause(Throwable e) {
        Throwable t = e;
        // Follows causes to the last one, with no check for wrapper types.
        while (t != null && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    public static String getStackTraceAsString(Throwable e) {
        StringWriter out = new StringWriter();
        // printStackTrace also prints the chain of causes, so the string includes them.
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String toDetailsString(Throwable e) {
        // A null throwable gives an empty string; otherwise the throwable's text is followed by a
        // blank line and its stack trace.
        return e == null ? "" : e.toString() + "\n\n" + getStackTraceAsString(e);
    }

    public static String getErrorDetails(Throwable e) {
        return toDetailsString(e);
    }
}
