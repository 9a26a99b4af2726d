package unnamed;

import com.nordedex.utilities.GeneiousDirectories;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/**
 * The files the usage-tracking logger ({@link LoggerFactory}) writes: one file a run in the folder
 * "usageLogs" of the data directory. Writing starts with the first {@link #getLogFiles()}.
 */
public final class UsageLogs {
    private static FileAppender appender;
    private static File currentLog;

    private UsageLogs() {
    }

    private static File getFolder() {
        return new File(GeneiousDirectories.getDataDirectory(), "usageLogs");
    }

    /**
     * Starts writing the usage log if it is not being written yet.
     * @return the usage log files, the current one included, sorted by name
     */
    public static File[] getLogFiles() {
        UsageLogLock.getLock().lock();
        try {
            File folder = getFolder();
            if (appender == null) {
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    DebugLog.warn("Could not create usage log folder " + folder);
                } else {
                    File log = new File(folder, "usage-" + System.currentTimeMillis() + ".log");
                    try {
                        appender = new FileAppender(new PatternLayout("%d{ISO8601} %m%n"), log.getPath(), true);
                        currentLog = log;
                        LoggerFactory.getLogger().addAppender(appender);
                    } catch (IOException e) {
                        DebugLog.warn("Could not write usage log " + log + ": " + e.getMessage());
                    }
                }
            }
            File[] files = folder.listFiles();
            if (files == null) {
                return new File[0];
            }
            Arrays.sort(files);
            return files;
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }

    /** @return whether the file is the one being written now */
    public static boolean isCurrentLog(File file) {
        UsageLogLock.getLock().lock();
        try {
            return currentLog != null && currentLog.equals(file);
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }

    public static void stopLogging() {
        UsageLogLock.getLock().lock();
        try {
            if (appender != null) {
                LoggerFactory.getLogger().removeAppender(appender);
                appender.close();
                appender = null;
                currentLog = null;
            }
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }

    /** Deletes the usage log files that are not being written. */
    public static void clearLogs() {
        UsageLogLock.getLock().lock();
        try {
            File[] files = getFolder().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.equals(currentLog) && !file.delete()) {
                        DebugLog.warn("Could not delete usage log " + file);
                    }
                }
            }
        } finally {
            UsageLogLock.getLock().unlock();
        }
    }
}
