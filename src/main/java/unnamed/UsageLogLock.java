package unnamed;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Guards the usage log files: held while they are listed, uploaded, deleted, or switched.
 */
public final class UsageLogLock {
    private static final ReentrantLock lock = new ReentrantLock();

    private UsageLogLock() {
    }

    public static ReentrantLock getLock() {
        return lock;
    }
}
