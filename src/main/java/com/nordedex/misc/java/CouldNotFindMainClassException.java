package com.nordedex.misc.java;

/**
 * The VM started but could not find the main class (e.g. a broken class path or options file).
 */
public class CouldNotFindMainClassException extends JavaLaunchFailureException {
    public CouldNotFindMainClassException(int errorCode, String message) {
        super(errorCode, message);
    }
}
