/*
 * A daemon thread per monitor repeatedly posts an empty task to the Swing event queue and waits
 * for it to run. If the task has not run within the threshold, the thread puts the wait cursor on
 * the component, then restores the previous cursor once the task runs. One shared list holds every
 * monitor so stopAll can clear each running flag, and a thread leaves its loop once its current
 * wait or sleep ends.
 */
package com.nordedex.utilities;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wait cursor on a window while the event dispatch thread is busy with one task for longer than a
 * threshold, so the user sees that the program is working.
 */
public class EventQueueMonitor {
    /**
     * Shared by all instances and guarded by its own monitor: the constructor adds to it and
     * stopAll empties it.
     */
    private static final List<EventQueueMonitor> monitors = new ArrayList<EventQueueMonitor>();
    private final long thresholdMillis;
    private final boolean logSlowTasks;
    private final Component component;
    /**
     * Volatile so the monitor thread sees the write from stopAll without taking a lock.
     */
    private volatile boolean running = true;

    /**
     * @param logSlowTasks also write a line to standard error for each slow task
     */
    public EventQueueMonitor(long thresholdMillis, boolean logSlowTasks, Component component) {
        this.thresholdMillis = thresholdMillis;
        this.logSlowTasks = logSlowTasks;
        this.component = component;
        synchronized (monitors) {
            monitors.add(this);
        }
        Thread thread = new Thread("EventQueueMonitor") {
            public void run() {
                monitor();
            }
        };
        // Daemon, so a running monitor never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops every monitor. */
    static void stopAll() {
        synchronized (monitors) {
            for (EventQueueMonitor monitor : monitors) {
                monitor.running = false;
            }
            monitors.clear();
        }
    }

    private void monitor() {
        try {
            while (running) {
                // A fresh lock and flag for each probe, so a probe left over from an earlier round
                // cannot end this round's wait.
                final Object lock = new Object();
                final boolean[] done = {false};
                long start = System.currentTimeMillis();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                });
                boolean busyShown = false;
                Cursor previous = null;
                synchronized (lock) {
                    while (!done[0] && running) {
                        // Wakes on the probe's notify or after the threshold. The first timeout
                        // with the probe still pending switches to the wait cursor, and later
                        // timeouts only wait again.
                        lock.wait(thresholdMillis);
                        if (!done[0] && !busyShown) {
                            busyShown = true;
                            previous = component.getCursor();
                            component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        }
                    }
                }
                if (busyShown) {
                    component.setCursor(previous);
                    if (logSlowTasks) {
                        System.err.println("The event dispatch thread was busy for " + (System.currentTimeMillis() - start) + " ms");
                    }
                }
                // E.g. a 1000 ms threshold pauses 500 ms between probes, and any threshold under
                // 200 ms pauses 100 ms.
                Thread.sleep(Math.max(100, thresholdMillis / 2));
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
