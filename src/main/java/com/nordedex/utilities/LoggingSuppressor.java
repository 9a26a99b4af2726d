package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Silences the log output of noisy libraries (java.util.logging and log4j).
 */
public class LoggingSuppressor {
    /** Strong references: java.util.logging forgets the level of loggers nobody holds. */
    private static final List<Logger> suppressed = new ArrayList<Logger>();

    /** Silences the loggers of a package and its subpackages; a trailing dot is allowed ("org.jmol."). */
    public static void suppressPackage(String packageName) {
        suppress(packageName.endsWith(".") ? packageName.substring(0, packageName.length() - 1) : packageName);
    }

    public static void suppressClass(String className) {
        suppress(className);
    }

    private static synchronized void suppress(String loggerName) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(Level.OFF);
        suppressed.add(logger);
        org.apache.log4j.Logger.getLogger(loggerName).setLevel(org.apache.log4j.Level.OFF);
    }
}
