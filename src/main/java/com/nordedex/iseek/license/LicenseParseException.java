package com.nordedex.iseek.license;

/**
 * Text that is not in any licence key format.
 */
public class LicenseParseException extends InvalidLicenseException {
    public LicenseParseException() {
        super("This is not a valid license key.");
    }

    public LicenseParseException(String message) {
        super(message);
    }
}
