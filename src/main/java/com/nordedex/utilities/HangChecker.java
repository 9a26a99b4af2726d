/*
 * One daemon watcher thread per enabled checker posts an empty task to the Swing event queue and
 * waits for it in one-second polls. Only polls made while the program is active count toward the
 * timeout. If the counted wait reaches the timeout before the task runs, onHang gets the
 * event-queue threads' stack traces, once per probe, and onRecover follows when the task finally
 * runs. Both listener calls run on the watcher thread, not the event thread. setEnabled starts or
 * stops the thread and keeps the static checkers list, which disableAll works from.
 */
package com.nordedex.utilities;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Watches the event dispatch thread. When a task posted to it has not run within the timeout while the program is
 * active, the listener gets the thread's stack trace (onHang); when the thread runs again it is told (onRecover).
 */
public class HangChecker {

    public interface Listener {
        void onHang(String stackTrace);

        void onRecover();
    }

    private static final long POLL_MILLIS = 1000;
    private static final List<HangChecker> checkers = new ArrayList<HangChecker>();
    /**
     * Static, so one switch governs every checker; volatile because it is set from another thread
     * and read by each watcher loop.
     */
    private static volatile boolean applicationActive = true;

    private volatile long timeoutMillis;
    private final Listener listener;
    private Thread thread = null;
    /**
     * Volatile so the watcher's loop conditions see a disable promptly; the interrupt in
     * setEnabled ends any wait or sleep in progress.
     */
    private volatile boolean enabled = false;

    public HangChecker(long timeoutMillis, Listener listener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** Whether the program's windows are in front; time spent in the background does not count as a hang. */
    public static void setApplicationActive(boolean active) {
        applicationActive = active;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling an already enabled checker starts no second thread, and disabling a stopped one
        // does nothing.
        if (enabled && thread == null) {
            thread = new Thread("HangChecker") {
                public void run() {
                    watch();
                }
            };
            thread.setDaemon(true);
            thread.start();
            synchronized (checkers) {
                checkers.add(this);
            }
        } else if (!enabled && thread != null) {
            thread.interrupt();
            thread = null;
            synchronized (checkers) {
                checkers.remove(this);
            }
        }
    }

    /** Stops every hang checker (used during shutdown, when a slow event thread is expected). */
    static void disableAll() {
        List<HangChecker> all;
        synchronized (checkers) {
            // A copy is needed because setEnabled(false) removes each checker from the list while
            // the loop runs, and the lock is not held during those calls.
            all = new ArrayList<HangChecker>(checkers);
        }
        for (HangChecker checker : all) {
            checker.setEnabled(false);
        }
    }

    private void watch() {
        try {
            while (enabled) {
                // A fresh lock and flag for each probe, so a late task from an earlier probe
                // cannot mark the current one as done; the one-element array lets the anonymous
                // task write the flag.
                final Object ran = new Object();
                final boolean[] done = {false};
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        synchronized (ran) {
                            done[0] = true;
                            ran.notifyAll();
                        }
                    }
                });
                long waited = 0;
                boolean hung = false;
                synchronized (ran) {
                    while (!done[0] && enabled) {
                        // Example: with a 5000 ms timeout and the program active, onHang fires
                        // after the fifth poll in which the task has not run; polls made in the
                        // background add nothing to waited.
                        ran.wait(POLL_MILLIS);
                        if (applicationActive) {
                            waited += POLL_MILLIS;
                        }
                        // The hung flag keeps onHang to one call per probe, however long the
                        // thread stays stuck.
                        if (!done[0] && !hung && waited >= timeoutMillis) {
                            hung = true;
                            listener.onHang(getEventThreadStackTrace());
                        }
                    }
                }
                if (hung) {
                    listener.onRecover();
                }
                // Pause between probes, so the queue is checked about once per poll interval
                // rather than continuously.
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException e) {
            // disabled
        }
    }

    private static String getEventThreadStackTrace() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // Matches every thread whose name starts with this prefix, so more than one queue
            // thread can appear; the result is an empty string if none is found.
            if (entry.getKey().getName().startsWith("AWT-EventQueue")) {
                builder.append(entry.getKey().getName()).append('\n');
                for (StackTraceElement element : entry.getValue()) {
                    builder.append("\tat ").append(element).append('\n');
                }
            }
        }
        return builder.toString();
    }
}
