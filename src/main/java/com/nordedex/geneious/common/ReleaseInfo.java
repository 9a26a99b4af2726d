package com.nordedex.geneious.common;

/**
 * Whether the running release is a beta.
 */
public class ReleaseInfo {
    public static boolean isBeta() {
        return BuildInfo.isBetaBuild();
    }
}
