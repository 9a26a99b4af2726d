package com.nordedex.geneious.publicapi.plugin;

/**
 * A service that runs jobs on another machine.
 */
public abstract class GeneiousRemoteService extends GeneiousService {

    /**
     * Thrown when a request on several jobs failed for some of them.
     */
    public static class SomeJobsFailedException extends Exception {
        public SomeJobsFailedException(String message) {
            super(message);
        }
    }
}
