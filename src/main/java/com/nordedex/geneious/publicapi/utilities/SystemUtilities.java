package com.nordedex.geneious.publicapi.utilities;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Facts about the operating system and the Java VM the program runs in.
 */
public class SystemUtilities {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    private static final long NANO_START = System.nanoTime();
    /** Free memory (MB) below which the program warns that memory is low. */
    static final int AVAILABLE_MEMORY_TOO_LOW_THRESHOLD_MB = 50;
    private static volatile boolean shuttingDown = false;

    static {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread("SystemUtilitiesShutdownFlag") {
                public void run() {
                    shuttingDown = true;
                }
            });
        } catch (IllegalStateException e) {
            shuttingDown = true;
        }
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    /** True when this VM is a 64-bit one. */
    public static boolean is64BitVM() {
        String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return model.equals("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    /** True when the operating system is 64-bit (a 32-bit VM may run on it). */
    public static boolean is64BitOS() {
        if (isWindows()) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
            return (arch != null && arch.endsWith("64")) || (wow64 != null && wow64.endsWith("64"));
        }
        return is64BitVM() || System.getProperty("os.arch", "").contains("64");
    }

    public static boolean isJava6OrLater() {
        return getJavaMajorVersion() >= 6;
    }

    public static boolean isJava7OrLater() {
        return getJavaMajorVersion() >= 7;
    }

    public static boolean isJava8OrLater() {
        return getJavaMajorVersion() >= 8;
    }

    private static int getJavaMajorVersion() {
        String version = System.getProperty("java.specification.version", "1.0");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        try {
            return Integer.parseInt(version.replaceAll("[^0-9].*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A millisecond clock that never goes backwards (unlike the wall clock); only differences are meaningful. */
    public static long milliTime() {
        return (System.nanoTime() - NANO_START) / 1000000L;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Memory the VM can still hand out: the unused part of the maximum heap. */
    static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static boolean isAvailableMemoryLessThan(long megabytes) {
        return getAvailableMemory() < megabytes * 1024L * 1024L;
    }

    public static boolean isAvailableMemoryTooLow() {
        return isAvailableMemoryLessThan(AVAILABLE_MEMORY_TOO_LOW_THRESHOLD_MB);
    }

    public static boolean isSystemShuttingDown() {
        return shuttingDown;
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static void openUrl(URL url) {
        openUrl(url, null);
    }

    public static void openUrl(String url) {
        openUrl(url, null);
    }

    public static void openUrl(String url, Component parent) {
        try {
            openUrl(new URL(url), parent);
        } catch (MalformedURLException e) {
            reportCantOpen(url, e.getMessage(), parent);
        }
    }

    /**
     * Opens the URL in the system's browser. When that is not possible the user is shown the address instead (on
     * standard error when there is no display).
     */
    public static void openUrl(URL url, Component parent) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                reportCantOpen(url.toString(), "no web browser is available", parent);
                return;
            }
            Desktop.getDesktop().browse(url.toURI());
        } catch (URISyntaxException e) {
            reportCantOpen(url.toString(), e.getMessage(), parent);
        } catch (IOException e) {
            reportCantOpen(url.toString(), e.getMessage(), parent);
        } catch (UnsupportedOperationException e) {
            reportCantOpen(url.toString(), "no web browser is available", parent);
        }
    }

    private static void reportCantOpen(String url, String reason, Component parent) {
        String message = "Could not open " + url + " (" + reason + ").\nPlease open it in your web browser.";
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
        } else {
            JOptionPane.showMessageDialog(parent, message, "Could Not Open Web Page", JOptionPane.WARNING_MESSAGE);
        }
    }
}
