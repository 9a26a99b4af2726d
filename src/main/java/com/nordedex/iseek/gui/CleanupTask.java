package com.nordedex.iseek.gui;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Frees memory (cached memory, then a garbage collection) on a background thread and afterwards runs
 * its action on the event dispatch thread. A run asked for while one is still going is skipped.
 */
public class CleanupTask {
    final Runnable action;
    final AtomicBoolean busy = new AtomicBoolean(false);

    public CleanupTask(Runnable action) {
        this.action = action;
    }

    /** Starts a cleanup unless one is running; returns whether it started. */
    public boolean run() {
        if (!busy.compareAndSet(false, true)) {
            return false;
        }
        new GcThread(this, "Memory cleanup").start();
        return true;
    }
}
