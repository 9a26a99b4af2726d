package com.nordedex.iseek.license;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task again and again on a daemon timer thread. The first run comes one period after start, so that
 * whoever starts it can finish setting up first.
 */
final class PeriodicTask {
    private final long periodMillis;
    private final Runnable runnable;

    PeriodicTask(long periodMillis, Runnable runnable) {
        this.periodMillis = periodMillis;
        this.runnable = runnable;
    }

    void start() {
        Timer timer = new Timer("License check", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    unnamed.DebugLog.warn("License check failed: " + e);
                }
            }
        }, periodMillis, periodMillis);
    }
}
