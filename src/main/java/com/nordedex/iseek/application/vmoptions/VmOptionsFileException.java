package com.nordedex.iseek.application.vmoptions;

/**
 * Base class for exceptions thrown when an operation on a vmoptions file failed.
 */
public abstract class VmOptionsFileException extends Exception {

    /**
     * describeFailure in VmOptionsUtils picks the user's message from the concrete subclass, so a
     * new failure kind also needs a branch there.
     */
    public VmOptionsFileException() {
    }

    public VmOptionsFileException(String message) {
        super(message);
    }

    public VmOptionsFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmOptionsFileException(Throwable cause) {
        super(cause);
    }

}
