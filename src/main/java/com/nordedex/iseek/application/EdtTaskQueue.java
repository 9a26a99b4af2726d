package com.nordedex.iseek.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Queues tasks to be run in order on the event dispatch thread.
 */
public class EdtTaskQueue {

    private final List<Runnable> tasks = new ArrayList<Runnable>();

    /** True while drainTask is running its snapshot; only touched on the event dispatch thread. */
    private boolean draining;

    /**
     * Takes a snapshot and clears the list under the lock, then runs the tasks outside it. A task
     * can therefore enqueue more work without blocking; that work runs in a later drain.
     */
    private Runnable drainTask = new Runnable() {

        public void run() {
            List<Runnable> throwAway;
            synchronized (tasks) {
                throwAway = new ArrayList<Runnable>(tasks);
                tasks.clear();
            }

            draining = true;
            try {
                for (Runnable next : throwAway) {
                    next.run();
                }
            } finally {
                draining = false;
            }
        }
    };

    public void enqueue(Runnable swingTask) {
        synchronized (tasks) {
            tasks.add(swingTask);
        }
        // On the event thread, outside a running drain, this task and any earlier queued ones run
        // before enqueue returns; inside a drain, the work is posted to a later drain.
        // Every enqueue from another thread posts a drain, and a later drain may find the list
        // already empty.
        if (SwingUtilities.isEventDispatchThread() && !draining) {
            // already on the event dispatch thread, so run the queued tasks immediately
            drainTask.run();
        } else {
            SwingUtilities.invokeLater(drainTask);    
        }
    }
}
