package unnamed;

/**
 * A read-only view of the tasks {@link TaskExecutor} queued.
 */
public interface TaskList {
    int size();

    BackgroundTask get(int i);
}
