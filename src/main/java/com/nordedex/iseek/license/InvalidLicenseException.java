package com.nordedex.iseek.license;

/**
 * A licence could not be loaded, parsed, verified or used.
 */
public class InvalidLicenseException extends Exception {
    private final boolean useErrorIcon;

    public InvalidLicenseException(String message) {
        this(message, true);
    }

    public InvalidLicenseException(String message, boolean useErrorIcon) {
        super(message);
        this.useErrorIcon = useErrorIcon;
    }

    public InvalidLicenseException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.useErrorIcon = true;
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
        this.useErrorIcon = true;
    }

    /**
     * @return true when the problem is an error (error icon), false when it is only information for the user
     */
    public boolean isUseErrorIcon() {
        return useErrorIcon;
    }
}
