package unnamed;

import org.apache.log4j.Logger;

/**
 * The usage-tracking logger under the name the search panel uses; it is {@link LoggerFactory#getLogger()}.
 */
public final class UsageLoggers {
    private UsageLoggers() {
    }

    public static Logger getLogger() {
        return LoggerFactory.getLogger();
    }
}
