package com.nordedex.geneious.common.privateapi;

/**
 * Remembers whether the data location was new (empty) when the program started.
 */
public final class PrivateDataLocation {

    private static volatile boolean freshLocation = false;

    private PrivateDataLocation() {
    }

    public static void setFreshLocation(boolean fresh) {
        freshLocation = fresh;
    }

    public static boolean isFreshLocation() {
        return freshLocation;
    }
}
