package com.nordedex.utilities;

/**
 * Start-up of the utilities, run once by the program's bootstrap.
 */
public class UtilitiesSetup {
    public static void initialize() {
        EdtUtilities.ensureInitialized();
    }
}
