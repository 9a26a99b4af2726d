package com.nordedex.geneious.publicapi.utilities;

import javax.swing.SwingUtilities;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task on the event dispatch thread a little later, collapsing repeated requests for the same task into one.
 */
public class CallSoon {
    private static final Timer timer = new Timer("CallSoon", true);
    private static final Map<Runnable, TimerTask> pending = new HashMap<Runnable, TimerTask>();

    /** Runs the task on the event dispatch thread soon; a request for a task already pending is dropped. */
    public static void add(Runnable runnable) {
        add(runnable, 0, false);
    }

    /**
     * Runs the task on the event dispatch thread after the delay. While the task is pending, another request for it
     * restarts the delay when {@code resetDelay} is true and is dropped otherwise.
     */
    public static void add(final Runnable runnable, long delayMillis, boolean resetDelay) {
        synchronized (pending) {
            TimerTask existing = pending.get(runnable);
            if (existing != null) {
                if (!resetDelay) {
                    return;
                }
                existing.cancel();
            }
            TimerTask task = new TimerTask() {
                public void run() {
                    synchronized (pending) {
                        if (pending.get(runnable) != this) {
                            return;
                        }
                        pending.remove(runnable);
                    }
                    SwingUtilities.invokeLater(runnable);
                }
            };
            pending.put(runnable, task);
            timer.schedule(task, Math.max(0, delayMillis));
        }
    }

    /** Drops a pending task; returns true if it was pending. */
    public static boolean cancel(Runnable runnable) {
        synchronized (pending) {
            TimerTask task = pending.remove(runnable);
            if (task == null) {
                return false;
            }
            task.cancel();
            return true;
        }
    }
}
