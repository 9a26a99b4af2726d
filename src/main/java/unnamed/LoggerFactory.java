package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The usage-tracking log: one log4j logger that records what features are used ("name=value" lines),
 * never document contents.
 */
public final class LoggerFactory {
    /** Name of the usage-tracking logger. */
    public static final String USAGE_TRACKING_LOGGER_NAME = "usageTracking";

    /**
     * Codes of the document fields whose values may be logged: sizes and kinds of documents only.
     */
    public static final List<String> LOGGED_FIELD_NAMES = Collections.unmodifiableList(Arrays.asList(
            "sequence_length", "sequenceCount", "nucleotideSequenceCount", "proteinSequenceCount", "nucleotidesCount",
            "topology", "molType", "sequenceType"));

    private LoggerFactory() {
    }

    public static Logger getLogger() {
        return Logger.getLogger(USAGE_TRACKING_LOGGER_NAME);
    }

    public static Logger getUsageTrackingLogger() {
        return getLogger();
    }
}
