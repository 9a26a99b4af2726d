package com.nordedex.iseek.license;

import com.nordedex.activation.KeyCheckClient;

import java.io.IOException;

/**
 * Connection to the outside licence services: the licence key check, and the FlexNet API (whose calls can
 * time out).
 */
public final class LicenseApiConnection {
    private LicenseApiConnection() {
    }

    /**
     * The FlexNet API did not answer in time.
     */
    public static class TimeoutException extends Exception {
        public TimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Has the licence key check confirm the key.
     * @throws InvalidLicenseException when the key is not confirmed, or the check cannot be reached
     */
    static void verifyKey(String key, String licensee) throws InvalidLicenseException {
        try {
            KeyCheckClient.check(key, licensee);
        } catch (IOException e) {
            throw new InvalidLicenseException("The license key could not be verified: " + e.getMessage(), e);
        }
    }
}
