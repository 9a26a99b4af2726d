package com.nordedex.geneious.common.privateapi;

/**
 * Whether the program runs with the private (developer) flag: set by the system property "privateApi".
 */
public final class PrivateApiFlags {

    private PrivateApiFlags() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean("privateApi");
    }
}
