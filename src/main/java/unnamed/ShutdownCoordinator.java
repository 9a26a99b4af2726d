package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Work to run once when the program shuts down. Tasks run in the order they were registered; a failing
 * task is logged and the others still run.
 */
public final class ShutdownCoordinator {
    private static final ShutdownCoordinator instance = new ShutdownCoordinator();

    private final List<Runnable> tasks = new ArrayList<Runnable>();

    private ShutdownCoordinator() {
    }

    public static ShutdownCoordinator instance() {
        return instance;
    }

    public synchronized void register(Runnable task) {
        tasks.add(task);
    }

    /** Runs every registered task once; they are forgotten afterwards. */
    public void shutdownAll() {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<Runnable>(tasks);
            tasks.clear();
        }
        for (Runnable task : toRun) {
            try {
                task.run();
            } catch (RuntimeException e) {
                DebugLog.warn("Shutdown task failed: " + e);
            }
        }
    }
}
