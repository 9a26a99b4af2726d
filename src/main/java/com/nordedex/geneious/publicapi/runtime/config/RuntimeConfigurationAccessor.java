/*
 * Hands out configuration locations and the current Persistency through static methods that
 * forward to RuntimeConfiguration, DefaultLocationForPersistency and XmlPersistency. The
 * Persistency is one shared static field on RuntimeConfiguration, read and written directly here,
 * so every caller sees the last value set.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Public access to values held by {@link RuntimeConfiguration}.
 */
public class RuntimeConfigurationAccessor {

    public static String getReservedPluginName() {
        return "GeneiousCore";
    }
    
    public static File getUserVmArgumentsFile() {
        return RuntimeConfiguration.getUserVmArgumentsFile();
    }

    public static File getEnvVarsToSetFile() {
        return RuntimeConfiguration.getEnvVarsToSetFile();
    }

    public static File getEnvVarsToAppendFile() {
        return RuntimeConfiguration.getEnvVarsToAppendFile();
    }

    /**
     * @return The persistency currently used by the Application, or null if none has been set
     */
    @Nullable
    public static Persistency getPersistency() {
        // Stays null until some caller has run setPersistency.
        return RuntimeConfiguration.persistency;
    }

    public static void setPersistency(Persistency value) {
        // Replaces the shared value for all callers with no checks, so null is accepted and clears
        // it.
        RuntimeConfiguration.persistency = value;
    }

    public static File getConfigurationDirectoryAndEnsureItExists(String relativePath) throws IOException {
        return DefaultLocationForPersistency.getConfigurationDirectoryAndEnsureItExists(relativePath);
    }
    
    public static Persistency createNewDefaultPersistency(File rootDirectory) throws IOException {
        // Builds a fresh XmlPersistency each call but does not install it; pass the result to
        // setPersistency to make it current.
        return new XmlPersistency(rootDirectory);
    }

}
