package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This class is the "Controller" for running BackgroundTasks. All
 * BackgroundTasks are processed via runXXX() methods on this class. The
 * TaskExecutor can also be queried for the current "queue" of
 * <code>BackgroundTask</code>  tasks.
 */
public final class TaskExecutor {

    private TaskExecutor() {
        // private constructor to prevent instances of this class
    }

    /**
     * A priority other than the four below leaves the thread at its inherited priority. With the
     * standard constants, LOW gives 2, COMPUTE 3, MEDIUM 4 and HIGH 5.
     */
    private static void applyPriority(Thread thread, BackgroundTask task) {
        BackgroundTask.Priority priority = task.getPriority();

        if (priority == BackgroundTask.LOW_PRIORITY) {
            thread.setPriority(Thread.MIN_PRIORITY + 1);
        } else if (priority == BackgroundTask.COMPUTE_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY - 2);
        } else if (priority == BackgroundTask.MEDIUM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY - 1);
        } else if (priority == BackgroundTask.HIGH_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

    }

    /**
     * Run the provided <code>BackgroundTask</code> immediately.
     *
     * @param task the task to run
     */
    public static void runImmediately(BackgroundTask task) {
        // Starts on a new thread and is never added to the queue, so getQueue does not show it.
        task.addListener(NO_OP_LISTENER);
        Thread thread = new Thread(task, "Run immediate task");
        applyPriority(thread, task);
        thread.start();
    }

    /**
     * One single-thread executor per group name, created on first use, so tasks in the same group
     * run one at a time in submission order. Access is guarded by the class lock of the
     * synchronized methods.
     */
    private static Map<String, ExecutorService> threadGroupExecutors = new HashMap<String, ExecutorService>();

    public static synchronized void runInGroup(BackgroundTask task, final String group) {
        ExecutorService executorService = threadGroupExecutors.get(group);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Run immediate task group " + group);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });
            threadGroupExecutors.put(group, executorService);
        }
        executorService.execute(task);
    }

    /**
     * shutdown lets already submitted tasks finish. Clearing the map means a later runInGroup
     * creates a fresh executor for the group.
     */
    public static synchronized void shutdownGroupExecutors() {
        for (ExecutorService executorService : threadGroupExecutors.values()) {
            executorService.shutdown();
        }
        threadGroupExecutors.clear();
    }


    /**
     * This method runs a BackgroundTask in a seperate thread. The
     * BackgroundTask can then be retrieved from the "queue" returned by
     * getQueue().
     *
     * @param task the task to run
     */
    public static void runQueued(BackgroundTask task) {
        // The task stays in the queue until dequeue is called or its TaskCompletionListener sees
        // it finish.
        task.addListener(NO_OP_LISTENER);
        task.addListener(new TaskCompletionListener(task));
        queue.add(task);
        Thread thread = new Thread(task, "run queue task");
        applyPriority(thread, task);
        thread.start();
    }

    /**
     * Adds the task to the queue and runs it in a new thread without
     * applying its priority.
     *
     * @param task the task to run
     */
    public static void runCompute(BackgroundTask task) {
        task.addListener(NO_OP_LISTENER);
        task.addListener(new TaskCompletionListener(task));
        queue.add(task);
        Thread thread = new Thread(task, "run compute task");
        thread.start();
    }

    /** Same as {@link #runQueued}. */
    public static void submit(BackgroundTask task) {
        runQueued(task);
    }

    /** Same as {@link #runInGroup}. */
    public static void submit(BackgroundTask task, String group) {
        runInGroup(task, group);
    }

    /** Same as {@link #runImmediately}. */
    public static void execute(BackgroundTask task) {
        runImmediately(task);
    }

    /** Same as {@link #dequeue}. */
    public static void remove(BackgroundTask task) {
        dequeue(task);
    }

    public static void dequeue(BackgroundTask task) {
        task.removeListener(NO_OP_LISTENER);
        queue.remove(task);
    }


    /**
     * returns the queue of submitted BackgroundTasks. This list can be
     * queried for any tasks that have been added to the queue.
     *
     * @return the queue of submitted BackgroundTasks
     */
    public static TaskList getQueue() {
        return queue;
    }

    private static TaskQueue queue = new TaskQueue();

    /**
     * Removes the task from the queue on either onFinished. onFailed leaves it queued.
     */
    static class TaskCompletionListener implements BackgroundTaskListener {
        private BackgroundTask task;

        TaskCompletionListener(BackgroundTask task) {
            this.task = task;
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onFailed(String info) {
        }

        @Override
        public void onFinished() {
            task.removeListener(this);
            TaskExecutor.queue.remove(task);
        }

        @Override
        public void onFinished(String info) {
            onFinished();
        }

        @Override
        public void onProgress(String message) {
        }
    }

    private static final BackgroundTaskListener NO_OP_LISTENER = new BackgroundTaskListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onFailed(String message) {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onFinished(String message) {
        }

        @Override
        public void onProgress(String s) {
        }
    };

    /**
     * Vector synchronizes each call, but size and get are separate calls, so the list may change
     * between them.
     */
    private static class TaskQueue implements TaskList {
        Vector<BackgroundTask> tasks = new Vector<BackgroundTask>();

        private void add(BackgroundTask task) {
            tasks.add(task);
        }

        private void remove(BackgroundTask task) {
            tasks.remove(task);
        }

        @Override
        public int size() {
            return tasks.size();
        }

        @Override
        public BackgroundTask get(int i) {
            return tasks.get(i);
        }

    }
}
