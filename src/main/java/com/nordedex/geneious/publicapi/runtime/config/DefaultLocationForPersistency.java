package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

/** The default configuration directory: ".iseek" in the user's home directory. */
public class DefaultLocationForPersistency {
    private DefaultLocationForPersistency() {
    }

    public static File getDefaultRootDirectory() {
        return new File(System.getProperty("user.home"), ".iseek");
    }

    /** @throws IOException if the directory can't be made */
    public static File getConfigurationDirectoryAndEnsureItExists(String relativePath) throws IOException {
        File directory = new File(getDefaultRootDirectory(), relativePath);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create configuration directory " + directory);
        }
        return directory;
    }
}
