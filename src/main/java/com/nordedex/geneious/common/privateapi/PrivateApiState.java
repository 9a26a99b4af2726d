package com.nordedex.geneious.common.privateapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether a job run through the private API (such as a database search) is in progress.
 */
public final class PrivateApiState {
    private static final AtomicBoolean active = new AtomicBoolean(false);

    private PrivateApiState() {
    }

    public static void setActive(boolean isActive) {
        active.set(isActive);
    }

    public static boolean isActive() {
        return active.get();
    }
}
