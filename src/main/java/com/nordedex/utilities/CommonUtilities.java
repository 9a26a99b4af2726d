package com.nordedex.utilities;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Helpers shared by the preferences code.
 */
public class CommonUtilities {

    /** Reports an unexpected error that the caller carries on after. */
    public static void handleError(Throwable error) {
        System.err.println("Unexpected error: " + error);
        error.printStackTrace();
    }

    /**
     * Makes the preferences just changed in the tree the ones in effect: they are written to their store and read
     * back from it.
     */
    public static void applyPreferences(Preferences root) throws BackingStoreException {
        root.flush();
        root.sync();
    }
}
