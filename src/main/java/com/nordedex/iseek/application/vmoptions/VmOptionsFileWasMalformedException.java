package com.nordedex.iseek.application.vmoptions;

/**
 * Thrown when reading or writing a vmoptions file when it is malformed.
 */
public class VmOptionsFileWasMalformedException extends  VmOptionsFileException {

    /**
     * describeFailure reports this subclass as a malformed settings file and tells the user to
     * contact Support.
     */
    public VmOptionsFileWasMalformedException(String message) {
        super(message);
    }

    public VmOptionsFileWasMalformedException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmOptionsFileWasMalformedException(Throwable cause) {
        super(cause);
    }
}
