package unnamed;

import java.io.File;

/**
 * Usage log files as they are handed to the uploader.
 */
public final class UsageLogFiles {
    private UsageLogFiles() {
    }

    /** One usage log file to upload. */
    public static class LogFileWrapper {
        private final File file;

        public LogFileWrapper(File file) {
            if (!file.isFile()) {
                throw new IllegalArgumentException("Not a log file: " + file);
            }
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
