package unnamed;

import org.apache.log4j.Logger;

/**
 * The usage-tracking logger under the name the main window uses; it is {@link LoggerFactory#getUsageTrackingLogger()}.
 */
public final class UsageTrackingLoggers {
    private UsageTrackingLoggers() {
    }

    public static Logger getUsageTrackingLogger() {
        return LoggerFactory.getUsageTrackingLogger();
    }
}
