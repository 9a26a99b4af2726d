package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.virion.jam.panels.StatusProvider;

/**
 * Access for the program's own plugins to parts of the running program, set once at start.
 */
public final class PrivateApi {

    /**
     * What the running program provides.
     */
    public interface Implementation {
        WritableDatabaseService getDatabaseService();

        WritableDatabaseService getWritableDatabaseService();

        void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void setDatabaseStatusProvider(String serviceName, StatusProvider statusProvider);
    }

    private static volatile Implementation implementation;

    private PrivateApi() {
    }

    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    public static boolean isPresent() {
        return implementation != null;
    }

    public static Implementation getImplementation() {
        Implementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("The private API has not been set up");
        }
        return current;
    }

    /**
     * @return the local database documents are saved to by default
     */
    public static WritableDatabaseService getDefaultDatabase() {
        return getImplementation().getWritableDatabaseService();
    }
}
