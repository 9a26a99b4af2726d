package com.nordedex.geneious.publicapi.utilities;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for running code on the Swing event dispatch thread and for pausing a thread.
 */
public class ThreadUtilities {

    /**
     * Sleeps for the given time. An interrupt ends the sleep early and keeps the thread's interrupted flag set.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs now when called on the event dispatch thread, otherwise queues it there and returns at once. */
    public static void invokeNowOrLater(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Runs now when called on the event dispatch thread, otherwise runs it there and waits. A RuntimeException or
     * Error thrown by the runnable is rethrown to the caller.
     */
    public static void invokeNowOrWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public static void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /** Like SwingUtilities.invokeAndWait, but runs directly when already on the event dispatch thread. */
    public static void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                throw new InvocationTargetException(e);
            }
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }
}
