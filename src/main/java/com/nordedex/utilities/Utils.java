package com.nordedex.utilities;

import java.util.Locale;

/**
 * Shared small types: the platform the program runs on and the failures of the system probes.
 */
public class Utils {

    /** The operating systems the program supports. */
    public enum Platform {
        Windows,
        MacOS,
        Linux,
        /** Any other system (e.g. Solaris or FreeBSD). */
        Other;

        /** The platform this VM runs on. */
        static Platform current() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
            if (os.startsWith("windows")) {
                return Windows;
            }
            if (os.startsWith("mac")) {
                return MacOS;
            }
            if (os.contains("linux")) {
                return Linux;
            }
            return Other;
        }
    }

    /** The amount of physical memory could not be read on this system. */
    public static class CantGetSystemMemoryException extends Exception {
        public CantGetSystemMemoryException(String message) {
            super(message);
        }
    }

    /** A threshold search found no change of the condition between its bounds. */
    public static class ResultLiesOutOfBoundsException extends Exception {
        public ResultLiesOutOfBoundsException(String message) {
            super(message);
        }
    }
}
