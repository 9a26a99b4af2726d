package com.nordedex.geneious.publicapi.utilities;

/**
 * Gives the program access to package-internal settings of the public utilities.
 */
public class UtilitiesAccessor {

    /** The free memory (MB) below which SystemUtilities.isAvailableMemoryTooLow reports true. */
    public static int getAvailableMemoryTooLowThreshold() {
        return SystemUtilities.AVAILABLE_MEMORY_TOO_LOW_THRESHOLD_MB;
    }

    /** Forgets the icons loaded so far, so they are read again from their URLs. */
    public static void clearIconUrlCache() {
        IconUtilities.clearCache();
    }
}
