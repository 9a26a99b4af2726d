package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;

/**
 * The runtime configuration files: the user's VM options and the environment variables to set
 * or append to, kept in the current persistency's directory (or the default directory).
 */
class RuntimeConfiguration {
    /** The persistency in use, or null. */
    static volatile Persistency persistency;

    private RuntimeConfiguration() {
    }

    private static File root() {
        Persistency p = persistency;
        return p != null ? p.getRootDirectory() : DefaultLocationForPersistency.getDefaultRootDirectory();
    }

    static File getUserVmArgumentsFile() {
        return new File(root(), "user.vmoptions");
    }

    static File getEnvVarsToSetFile() {
        return new File(root(), "envVarsToSet.properties");
    }

    static File getEnvVarsToAppendFile() {
        return new File(root(), "envVarsToAppend.properties");
    }
}
