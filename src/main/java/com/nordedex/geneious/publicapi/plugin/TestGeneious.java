package com.nordedex.geneious.publicapi.plugin;

/**
 * Whether code runs inside tests or inside the running program. Until the program's main method says
 * otherwise, code counts as running in a test (tests start without calling main).
 */
public class TestGeneious {

    private static volatile boolean runningTest = true;
    private static volatile boolean runningApplication = false;

    public static boolean isRunningTest() {
        return runningTest;
    }

    public static void setNotRunningTest() {
        runningTest = false;
    }

    /** Marks that the full application (not only its headless parts) is running. */
    public static void setRunningApplication() {
        runningApplication = true;
    }
}
