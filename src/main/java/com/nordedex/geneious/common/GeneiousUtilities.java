package com.nordedex.geneious.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-level helpers of the desktop program: restart, start-up check and launcher flags.
 */
public class GeneiousUtilities {

    /** System property the launcher passes to the program it starts. */
    static final String LAUNCHED_PROPERTY = "iseek.launchedByWrapper";

    /**
     * Checks the runtime the program starts on: a Java 17 or later VM.
     * @return true if the runtime is supported
     */
    public static boolean runStartupCheck() {
        String spec = System.getProperty("java.specification.version", "0");
        int major;
        try {
            major = Integer.parseInt(spec.startsWith("1.") ? spec.substring(2) : spec.split("\\.")[0]);
        } catch (NumberFormatException e) {
            major = 0;
        }
        if (major < 17) {
            System.err.println("Java " + spec + " is not supported; Java 17 or later is needed.");
            return false;
        }
        return true;
    }

    /**
     * Starts a new copy of this program with the same java command, class path and main class arguments.
     */
    public static void restartGeneious() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        if (!info.command().isPresent()) {
            throw new IllegalStateException("Can't find the command that started this program");
        }
        List<String> command = new ArrayList<String>();
        command.add(info.command().get());
        if (info.arguments().isPresent()) {
            for (String argument : info.arguments().get()) {
                command.add(argument);
            }
        }
        try {
            new ProcessBuilder(command).directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to restart: " + e.getMessage(), e);
        }
    }

    /** Runtime configuration (settings supplied with the installation) is on when the system property "iseek.runtimeConfiguration" is set. */
    public static boolean isRuntimeConfigurationEnabled() {
        return System.getProperty("iseek.runtimeConfiguration") != null;
    }

    public static boolean isInstalledByInstaller() {
        return ProductInfo.isInstalled();
    }

    /** @return the VM argument that tells the started program it was started by the launcher */
    public static String getExtraVmArg() {
        return "-D" + LAUNCHED_PROPERTY + "=true";
    }
}
