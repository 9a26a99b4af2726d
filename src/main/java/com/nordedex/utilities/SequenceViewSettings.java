package com.nordedex.utilities;

/**
 * The sequence viewer settings chosen in the preferences, held for the viewers to read.
 */
public class SequenceViewSettings {
    private static volatile boolean useOldSequenceViewControls = false;
    private static volatile boolean usePerDocumentSequenceViewPrefs = false;

    public static boolean isUseOldSequenceViewControls() {
        return useOldSequenceViewControls;
    }

    public static void setUseOldSequenceViewControls(boolean use) {
        useOldSequenceViewControls = use;
    }

    /** Whether each document keeps its own viewer settings instead of sharing one set. */
    public static boolean isUsePerDocumentSequenceViewPrefs() {
        return usePerDocumentSequenceViewPrefs;
    }

    public static void setUsePerDocumentSequenceViewPrefs(boolean use) {
        usePerDocumentSequenceViewPrefs = use;
    }
}
