/*
 * Runs agent jobs on low-priority background threads, with a limit on how many run at once. The
 * single instance starts a polling thread in its constructor. That thread waits delayMillis after
 * startup and then, once a second, takes at most one queued job and starts it while activeCount is
 * below maxConcurrent. Each job is wrapped in ActiveTaskRunnable, which lowers the count when the
 * job ends. The queue's monitor guards activeCount. An immediate schedule skips both the queue and
 * the limit.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AgentScheduler {

    /**
     * Set once when the singleton is built; the startup delay is measured from this time.
     */
    private final long startTime;
    private int maxConcurrent = 2;
    private long delayMillis = 60000;
    private volatile boolean running = true;

    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Number of jobs started and not yet finished; read and changed under the queue monitor.
     */
    private int activeCount = 0;

    private static final AgentScheduler INSTANCE = new AgentScheduler();

    public static AgentScheduler getInstance() {
        return INSTANCE;
    }

    private AgentScheduler() {
        startTime = System.currentTimeMillis();

        Thread thread = new Thread("Agent Scheduler") {
            public void run() {
                // delayMillis is read again on every pass, so a setDelay call made during the wait
                // shortens or lengthens it.
                while(System.currentTimeMillis() - startTime < delayMillis) {
                    ThreadUtilities.sleep(1000);
                }

                while(running) {
                    synchronized(queue) {
                        // At most one job starts per one-second pass. With maxConcurrent 2 and
                        // three jobs queued, two start over two seconds, and the third waits until
                        // one of them finishes.
                        boolean scheduleTask = queue.peek() != null && activeCount < maxConcurrent;
                        if(scheduleTask) {
                            activeCount++;
                            Thread thread = new Thread(new ActiveTaskRunnable(queue.poll()), "Agent Action");
                            thread.setPriority(Thread.MIN_PRIORITY);
                            thread.start();
                        }
                    }
                    ThreadUtilities.sleep(1000);
                }
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public String describeStatus(Runnable job) {
        if(System.currentTimeMillis() - startTime < delayMillis) {
            return "Delayed after startup";
        }
        // A job is reported as starting only if a slot is free and it is at the head of the queue,
        // or the queue is empty.
        boolean canSchedule = activeCount < maxConcurrent && (queue.peek() == null || queue.peek() == job);
        return canSchedule ? "Search starting" : "Queued while other agents run";
    }

    private final class ActiveTaskRunnable implements Runnable {

        private final Runnable task;

        public ActiveTaskRunnable(Runnable task) {
            this.task = task;
        }

        public void run() {
            try {
                task.run();
            } finally {
                synchronized(queue) {
                    activeCount--;
                }
            }
        }
    }

    /**
     * Schedules a task for running.
     * @param r the job scheduled
     * @param immediate if true, run this job immediately.  If false add this job to the end of the queue.
     */
    public void schedule(Runnable r, boolean immediate) {
        if(r == null) {
            return;
        }
        synchronized(queue) {
            // The job is taken out of the queue so it cannot run a second time. It is counted and
            // started at once, even when maxConcurrent jobs are already running.
            if(immediate) {
                queue.remove(r);
                activeCount++;
                Thread thread = new Thread(new ActiveTaskRunnable(r), "Agent Action");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
            else {
                // Scheduling a job that is already queued moves it to the tail rather than adding
                // a second copy.
                if(queue.contains(r)) {
                    queue.remove(r);
                }
                if(!queue.offer(r)) {
                    throw new RuntimeException("Failed to schedule agent");
                }
            }
        }
    }

    public void unschedule(Runnable r) {
        synchronized(queue) {
            queue.remove(r);
        }
    }

    /**
     * The polling loop sees this within about a second and exits. Jobs already running go on to
     * completion, and queued jobs are never started.
     */
    public void stop() {
        running = false;
    }

    public boolean isIdle() {
        synchronized(queue) {
            return queue.peek() == null && activeCount == 0;
        }
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public void setDelay(long delay) {
        delayMillis = delay;
    }
}
