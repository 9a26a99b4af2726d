package com.nordedex.iseek.license;

import com.sassafras.License;
import com.sassafras.LicenseException;

import org.virion.jam.util.SimpleListener;

/**
 * Asks a KeyServer for a licence (through the KeyServer client).
 */
public final class KeyServerConnector {
    /** Flags of a licence request: the program's product, held for the whole run. */
    static final int REQUEST_FLAGS = 0x78200000;
    static final String PRODUCT = "iseek";

    /** How much the user is told while connecting. */
    public enum NotificationLevel {
        /** The first connection attempt ever: quiet. */
        FirstTimeEver,
        /** Asked for by the user, or at start. */
        UserInitiatedOrOnStartup,
        /** A repeated attempt in the background: quiet. */
        Polling
    }

    private License request;
    private License connection;

    /**
     * @return the licence obtained, or null if the KeyServer gave none
     */
    public LicenseContext connect(NotificationLevel level) {
        return connect(level, SimpleListener.EMPTY);
    }

    /**
     * @param connectedListener told once a licence was obtained
     * @return the licence obtained, or null if the KeyServer gave none
     */
    public LicenseContext connect(NotificationLevel level, SimpleListener connectedListener) {
        License license = KeyServerState.getLicense();
        request = license;
        try {
            license.obtain(REQUEST_FLAGS, false);
        } catch (LicenseException e) {
            unnamed.DebugLog.info("No KeyServer license (" + level + "): " + e.getMessage());
            request = null;
            return null;
        }
        connection = license;
        connectedListener.objectChanged();
        try {
            if (license.getLicenseKey() == null) {
                throw new InvalidLicenseException("The KeyServer gave no license key.");
            }
            return new LicenseContext(new LicenseSource2(), LicenseWithKey.parseLicense(license.getLicenseKey(), license.getLicensee()));
        } catch (InvalidLicenseException e) {
            license.release();
            connection = null;
            return null;
        }
    }

    /** @return the request still waiting at the KeyServer, or null */
    public License getRequest() {
        return request;
    }

    /** @return the KeyServer licence held, or null */
    public License getConnection() {
        return connection;
    }
}
