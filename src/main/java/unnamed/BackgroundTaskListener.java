package unnamed;

/**
 * A {@link TaskListener} under the names {@link TaskExecutor} uses: a task that was interrupted or sent its
 * completion message has finished.
 */
public interface BackgroundTaskListener extends TaskListener {
    void onStarted();

    void onFailed(String message);

    void onFinished();

    void onFinished(String message);

    void onProgress(String message);

    @Override
    default void taskStarted() {
        onStarted();
    }

    @Override
    default void taskFailed(String message) {
        onFailed(message);
    }

    @Override
    default void taskInterrupted() {
        onFinished();
    }

    @Override
    default void taskMessage(String message) {
        onFinished(message);
    }

    @Override
    default void taskProgress(String message) {
        onProgress(message);
    }
}
