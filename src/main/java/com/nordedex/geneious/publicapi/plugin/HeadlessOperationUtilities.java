package com.nordedex.geneious.publicapi.plugin;

import unnamed.CommandLineArgs;
import unnamed.GeneiousCli;

/**
 * Sets the program's headless state from its start arguments: a command line invocation
 * ({@link CommandLineArgs#isCliInvocation}), command line task arguments ({@link GeneiousCli#hasCliArguments}),
 * or the system property "java.awt.headless=true" make it headless.
 */
public class HeadlessOperationUtilities {

    public static void setStateOfHeadlessModeForGeneious(String[] args) {
        boolean headless = CommandLineArgs.isCliInvocation(args) || GeneiousCli.hasCliArguments(args)
                || Boolean.getBoolean("java.awt.headless");
        Geneious.setHeadless(headless);
        if (headless) {
            System.setProperty("java.awt.headless", "true");
        }
    }
}
