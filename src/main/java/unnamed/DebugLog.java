package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static diagnostic log used throughout the program. Messages go to java.util.logging under the name "DebugLog";
 * when arguments are given the message is a {@link String#format(String, Object...)} pattern.
 * The timing helpers return a start time in milliseconds and log a message when an elapsed time passes a threshold.
 */
public final class DebugLog {

    private static final Logger logger = createLogger();

    /** One line a message on standard error: "LEVEL: message". */
    private static Logger createLogger() {
        Logger logger = Logger.getLogger("DebugLog");
        logger.setUseParentHandlers(false);
        java.util.logging.Handler handler = new java.util.logging.StreamHandler(System.err, new java.util.logging.Formatter() {
            @Override
            public String format(java.util.logging.LogRecord record) {
                return record.getLevel() + ": " + record.getMessage() + System.lineSeparator();
            }
        }) {
            @Override
            public synchronized void publish(java.util.logging.LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        logger.addHandler(handler);
        return logger;
    }

    private DebugLog() {
    }

    private static void write(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        String text = message;
        if (args != null && args.length > 0) {
            try {
                text = String.format(message, args);
            } catch (java.util.IllegalFormatException e) {
                text = message + " " + java.util.Arrays.toString(args);
            }
        }
        logger.log(level, text);
    }

    public static void trace(String message, Object... args) {
        write(Level.FINER, message, args);
    }

    public static void debug(String message, Object... args) {
        write(Level.FINE, message, args);
    }

    public static void d(String message, Object... args) {
        debug(message, args);
    }

    public static void log(String message, Object... args) {
        write(Level.INFO, message, args);
    }

    public static void info(String message, Object... args) {
        write(Level.INFO, message, args);
    }

    public static void notice(String message, Object... args) {
        write(Level.INFO, message, args);
    }

    public static void warn(String message, Object... args) {
        write(Level.WARNING, message, args);
    }

    public static void warning(String message, Object... args) {
        warn(message, args);
    }

    public static void error(String message, Object... args) {
        write(Level.SEVERE, message, args);
    }

    public static void e(String message, Object... args) {
        error(message, args);
    }

    /** @return the current time in milliseconds, to pass to {@link #logElapsed} later */
    public static long startTimer() {
        return System.currentTimeMillis();
    }

    public static long startTiming() {
        return startTimer();
    }

    public static long timestamp() {
        return startTimer();
    }

    public static long now() {
        return startTimer();
    }

    public static long currentTime() {
        return startTimer();
    }

    public static long milliTime() {
        return startTimer();
    }

    /**
     * Logs "description took N ms" when at least thresholdMillis have passed since startTime.
     * @return the elapsed milliseconds
     */
    public static long logElapsed(long startTime, long thresholdMillis, String description) {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= thresholdMillis) {
            info(description + " took " + elapsed + " ms");
        }
        return elapsed;
    }

    public static long logIfSlow(long startTime, long thresholdMillis, String description) {
        return logElapsed(startTime, thresholdMillis, description);
    }

    public static long reportIfSlow(long startTime, long thresholdMillis, String description) {
        return logElapsed(startTime, thresholdMillis, description);
    }
}
