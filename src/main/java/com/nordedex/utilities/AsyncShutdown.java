package com.nordedex.utilities;

/**
 * Stops the watchers on the event dispatch thread when the program shuts down, so the slow final tasks are not
 * reported as hangs and the wait cursor is not shown on closing windows.
 */
public class AsyncShutdown {
    public static void shutdown() {
        HangChecker.disableAll();
        EventQueueMonitor.stopAll();
    }
}
