package com.nordedex.misc.java;

/**
 * The VM could not start because it could not reserve the heap it was asked for.
 */
public class InsufficientMemoryException extends JavaLaunchFailureException {
    public InsufficientMemoryException(int errorCode, String message) {
        super(errorCode, message);
    }
}
