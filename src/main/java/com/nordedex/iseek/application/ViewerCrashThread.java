package com.nordedex.iseek.application;

/**
 * Rethrows a viewer's crash on a thread of its own, so the uncaught-exception handler reports it while the code that
 * caught it (a viewer warm-up on the event thread) goes on.
 */
class ViewerCrashThread extends Thread {
    final Object owner;
    private final Throwable crash;

    ViewerCrashThread(Object owner, String name, Throwable crash) {
        super(name);
        this.owner = owner;
        this.crash = crash;
    }

    @Override
    public void run() {
        if (crash instanceof RuntimeException) {
            throw (RuntimeException) crash;
        }
        if (crash instanceof Error) {
            throw (Error) crash;
        }
        throw new RuntimeException("Viewer crashed: " + crash.getMessage(), crash);
    }
}
