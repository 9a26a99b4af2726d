package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * System properties the program needs, set at start unless the user gave them on the command line.
 */
public class SystemDefaults {
    /** Milliseconds before a network connection or read gives up, so a dead host can't stall the program. */
    static final String NETWORK_TIMEOUT_MILLIS = "60000";

    public static void apply() {
        setIfAbsent("sun.net.client.defaultConnectTimeout", NETWORK_TIMEOUT_MILLIS);
        setIfAbsent("sun.net.client.defaultReadTimeout", NETWORK_TIMEOUT_MILLIS);
        if (SystemUtilities.isMac()) {
            setIfAbsent("apple.laf.useScreenMenuBar", "true");
        }
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
