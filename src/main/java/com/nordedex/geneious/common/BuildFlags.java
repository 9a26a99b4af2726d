package com.nordedex.geneious.common;

/**
 * Build-time switches.
 */
public class BuildFlags {
    /**
     * The licence "ultra version" check is skipped only in development builds, where the version number is
     * not meaningful.
     */
    public static boolean isUltraVersionCheckSkipped() {
        return ProductInfo.isDevelopment();
    }
}
