package com.nordedex.iseek.license;

import com.sassafras.License;
import com.sassafras.LicenseException;

/**
 * The state of the program's KeyServer session: the licence held, and a request still waiting.
 */
public final class KeyServerState {
    /** True while a KeyServer call is running. */
    public static volatile boolean inProgress = false;

    private static volatile License connection;
    private static volatile License pending;

    private KeyServerState() {
    }

    public static boolean hasPendingRequest() {
        return pending != null;
    }

    public static void setPending(License request) {
        pending = request;
    }

    /** @return whether a licence request waits at the KeyServer */
    public static boolean isRequestQueued() {
        return pending != null;
    }

    /** @return whether the program waits for a KeyServer licence */
    public static boolean isWaiting() {
        return pending != null;
    }

    public static boolean hasConnection() {
        return connection != null;
    }

    public static void setConnection(License license) {
        connection = license;
    }

    public static boolean hasKeyServerLicense() {
        return connection != null;
    }

    /** @return the KeyServer licence held, or a new request for one */
    public static License getLicense() {
        License held = connection;
        return held != null ? held : new License(KeyServerConnector.PRODUCT);
    }

    /** @return whether the KeyServer can give a licence now */
    public static boolean isLicenseAvailable() {
        License license = getLicense();
        try {
            license.obtain(KeyServerConnector.REQUEST_FLAGS, false);
            license.release();
            return true;
        } catch (LicenseException e) {
            return false;
        }
    }

    /** @return why the licence held is no longer valid, or null while it is */
    public static String getInvalidReason() {
        License held = connection;
        if (held == null) {
            return "No connection to the KeyServer.";
        }
        try {
            held.obtain(KeyServerConnector.REQUEST_FLAGS, false);
            return null;
        } catch (LicenseException e) {
            return e.getMessage();
        }
    }

    public static void releaseLicense() {
        License held = connection;
        if (held != null) {
            held.release();
        }
    }
}
