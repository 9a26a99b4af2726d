/*
 * Handles usage-log uploading: on initialization, if tracking is enabled, it prepares the log
 * files, logs program and system data and starts a timer. The timer task, gated by timerRunning,
 * uploads each finished log file in descending name order and deletes it after a successful send.
 * After any failure it pauses for an hour. The preferences class starts and stops the same timer
 * through the static methods, and shutdown cancels it and stops logging.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.LoggerFactory;
import unnamed.StringComparison;
import unnamed.UsageLogLock;
import unnamed.UsageLogs;
import unnamed.UsageLogFiles;

/**
 * service that uploads usage tracking logs and logs program data
 *
 */
public class UsageTrackingUploadService extends GeneiousService {

    private static final int initialDelayMillis = 2 * 60 * 1000; // 2 minutes
    private static final int periodMillis = 5 * 60 * 1000; // 5 minutes

    static final Logger logger = LoggerFactory.getLogger();
    private static Timer uploadTimer;
    /**
     * Both the monitor for scheduling and cancelling and the flag the task checks; true while a
     * timer is scheduled.
     */
    static final AtomicBoolean timerRunning = new AtomicBoolean(false);

    /**
     * Kept in a field so the listener stays referenced for the life of the service; it is
     * registered only once per instance.
     */
    private SimpleListener licenseListener;

    private static AtomicBoolean initialized = new AtomicBoolean(false);
    public static AtomicBoolean shuttingDown = new AtomicBoolean(false);
    public static AtomicBoolean shutDown = new AtomicBoolean(false);

    public String getUniqueID() {
        return UsageTrackingUploadService.class.getName();
    }

    public String getName() {
        return "UsageTrackingUploadService";
    }

    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }

    @Override
    public boolean showInServiceTree() {
        return false;
    }

    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        if (UsageTrackingPreferences.isTrackingEnabled()) {
            UsageLogs.getLogFiles();

            logProgramData();
            scheduleUploadTimer();
        }

        if (licenseListener == null) {
            licenseListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    logger.info("licenseTypeChangedIsProVersion=" + License.isProVersion());
                }
            };
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }

        initialized.set(true);
    }

    private static void logProgramData() {
        String versionStr = Geneious.getVersion();
        String buildDateStr = ProductInfo.getBuildDate();
        boolean isInstall = ProductInfo.isRunningFromDistribution();
        String javaVersion = System.getProperty("java.version", "unknown") + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        long maxMemoryMB = Runtime.getRuntime().maxMemory();

        Element root = new Element("programDataXml");
        root.addContent(new Element("geneiousVersion").addContent(versionStr));
        root.addContent(new Element("programBuildDate").addContent(buildDateStr));
        root.addContent(new Element("runningFromADistribution").addContent(isInstall + ""));
        root.addContent(new Element("isProVersion").addContent(License.isProVersion() + ""));
        root.addContent(new Element("javaVersion").addContent(javaVersion));
        root.addContent(new Element("osName").addContent(System.getProperty("os.name")));
        root.addContent(new Element("osVersionNum").addContent(System.getProperty("os.version")));
        root.addContent(new Element("osArch").addContent(System.getProperty("os.arch")));
        // Formatted with grouping separators, so 1073741824 becomes 1,073,741,824.
        root.addContent(new Element("maxMemory").addContent(new DecimalFormat("#,###").format(maxMemoryMB)));

        logger.info("programDataXml=" + StringUtilities.formatElement(root));
    }



    /**
     * Does nothing if a timer is already running, so repeated enables or initializations never
     * start a second timer. The task first runs after 2 minutes, then every 5.
     */
    static void scheduleUploadTimer() {
        synchronized (timerRunning) {
            if (timerRunning.get()) {
                return;
            }
            timerRunning.set(true);
            final TimerTask task = new TimerTask() {
                // Time before which runs are skipped after a failure; 0 until the first failure.
                long retryAfter = 0;

                @Override
                public void run() {
                    // do nothing if the timer has been cancelled
                    if (!timerRunning.get()) {
                        return;
                    }

                    // Example: a failure at time T sets T + 3,600,000 ms, so the 5-minute runs
                    // within that hour return at once.
                    if (retryAfter > 0 && SystemUtilities.currentTimeMillis() < retryAfter) {
                        return;
                    }

                    // Holds the shared log lock for the whole pass; the finally block releases it
                    // even on an early return.
                    UsageLogLock.getLock().lock();

                    try {
                        List<File> logs = Arrays.asList(UsageLogs.getLogFiles());
                        Collections.sort(logs, new Comparator() {
                            // sort by file name in descending order

                            public int compareFiles(File o1, File o2) {
                                int nameCompare = StringComparison.compare(o1.getName(), o2.getName());
                                return nameCompare * -1;
                            }

                            public int compare(Object o, Object o1) {
                                return compareFiles((File) o, (File) o1);
                            }
                        });

                        // Re-checked for each file, so cancelling stops the pass between uploads.
                        for (File log : logs) {
                            if (!timerRunning.get()) {
                                return;
                            }

                            // The current log is skipped and stays in place.
                            if (!UsageLogs.isCurrentLog(log)) {
                                boolean uploaded;
                                try {
                                    uploaded = uploadLogFile(log);
                                } catch (IllegalStateException e) {
                                    logger.warn("Failed to delete uploaded usage tracking log. name=" + log.getName(), e);
                                    uploaded = false;
                                }
                                // Stops the pass at the first failure; the remaining files wait
                                // for the retry.
                                if (!uploaded) {
                                    retryAfter = SystemUtilities.currentTimeMillis() + 1000 * 60 * 60;
                                    logger.warn("Failed to upload usage tracking logs. Waiting for an hour before trying again");
                                    return; // will try again after an hour
                                }
                            }
                        }
                    } finally {
                        UsageLogLock.getLock().unlock();
                    }
                }
            };

            int initialDelay = initialDelayMillis;
            int period = periodMillis;

            uploadTimer = new Timer("UsageTrackingUploadServiceTimer");
            uploadTimer.schedule(task, initialDelay, period);
            logger.info("usageTrackingServiceTimer scheduled to start in " + initialDelay + "ms" + " with period " + period);
        }
    }

    /**
     * Returns false and keeps the file if sending fails; after a successful send it deletes the
     * file and throws IllegalStateException if that delete fails.
     */
    static boolean uploadLogFile(File originalFile) {
        logger.info("sending log file to server. name=" + originalFile.getName());

        try {
            UsageLogFiles.LogFileWrapper file = new UsageLogFiles.LogFileWrapper(originalFile);
            UploadLogClient.uploadLog(file);
        } catch (WebServiceException e) {
            logger.warn("error sending log file: " + e.getMessage() + ", not deleting log file", e);
            return false;
        }

        logger.info("deleting log file. name=" + originalFile.getName());

        if (!FileUtilities.deleteFileOrDirectory(originalFile, true)) {
            throw new IllegalStateException("couldn't delete file after sending to server");
        }

        return true;
    }

    /**
     * shuttingDown is set before the timer is cancelled and logging stopped, and shutDown only
     * after both.
     */
    protected void _shutdown() {
        shuttingDown.set(true);
        logger.info("shuttingDownUsageTrackingService");

        cancelUploadTimer();
        UsageLogs.stopLogging();

        shutDown.set(true);
    }

    /**
     * Clears the flag under the same lock as scheduleUploadTimer. Timer.cancel does not interrupt
     * a task that is already running; that task sees the cleared flag at its next check and
     * returns. A later scheduleUploadTimer creates a new Timer.
     */
    static void cancelUploadTimer() {
        synchronized (timerRunning) {
            timerRunning.set(false);
            if (uploadTimer != null) {
                uploadTimer.cancel();
            }
        }
    }
}
