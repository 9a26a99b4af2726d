package com.nordedex.utilities;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the long operations (imports, deletions) running now. While one runs, the main window shows the wait
 * cursor.
 */
public class OperationTracker {
    private static final AtomicInteger running = new AtomicInteger();

    public static void begin() {
        if (running.incrementAndGet() == 1) {
            WindowHelper.beginBusy();
        }
    }

    /** Each begin must be matched by one end; an end without a begin is ignored. */
    public static void end() {
        int now = running.decrementAndGet();
        if (now < 0) {
            running.compareAndSet(now, 0);
        } else if (now == 0) {
            WindowHelper.endBusy();
        }
    }
}
