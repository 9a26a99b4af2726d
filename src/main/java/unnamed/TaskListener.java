package unnamed;

/**
 * Told what a {@link BackgroundTask} does. Completion arrives as an empty {@link #taskMessage}.
 */
public interface TaskListener {
    void taskStarted();

    void taskFailed(String message);

    void taskInterrupted();

    void taskMessage(String message);

    void taskProgress(String message);
}
