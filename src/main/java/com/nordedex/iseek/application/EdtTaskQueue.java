package com.nordedex.iseek.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Queues tasks to be run in order on the event dispatch thread.
 */
public class EdtTaskQueue {

    private final List<Runnable> tasks = new ArrayList<Runnable>();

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

            for (Runnable next : throwAway) {
                next.run();
            }
        }
    };

    public void enqueue(Runnable swingTask) {
        synchronized (tasks) {
            tasks.add(swingTask);
        }
        // On the event thread, this task and any earlier queued ones run before enqueue returns.
        // Every enqueue from another thread posts a drain, and a later drain may find the list
        // already empty.
        if (SwingUtilities.isEventDispatchThread()) {
            // already on the event dispatch thread, so run the queued tasks immediately
            drainTask.run();
        } else {
            SwingUtilities.invokeLater(drainTask);    
        }
    }
}
