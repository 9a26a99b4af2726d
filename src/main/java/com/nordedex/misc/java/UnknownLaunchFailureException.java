package com.nordedex.misc.java;

/**
 * The VM failed for a reason its output does not name.
 */
public class UnknownLaunchFailureException extends JavaLaunchFailureException {
    public UnknownLaunchFailureException(int errorCode, String message) {
        super(errorCode, message);
    }
}
