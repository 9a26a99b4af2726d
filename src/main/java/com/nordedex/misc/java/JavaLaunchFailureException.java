package com.nordedex.misc.java;

/**
 * A Java VM that was started failed to run; carries its exit code.
 */
public class JavaLaunchFailureException extends Exception {
    private final int errorCode;

    public JavaLaunchFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The exit code of the failed VM. */
    public int getErrorCode() {
        return errorCode;
    }
}
