package com.nordedex.geneious.common;

/**
 * Release status of the running build, as shown on the splash screen.
 */
public class ReleaseStatus {
    public static boolean isBeta() {
        return BuildInfo.isBetaBuild();
    }
}
