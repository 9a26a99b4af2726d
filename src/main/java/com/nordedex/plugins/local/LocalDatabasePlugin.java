/*
 * Registers the local database as a plugin service. initialize builds the root folder service
 * under the program's data directory, and getServices offers that service once initialize has run.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.GeneiousDirectories;

import java.io.File;

/**
 * The built-in plugin that provides the local database, kept in ".localDatabase" under the data location.
 */
public class LocalDatabasePlugin extends GeneiousPlugin {

    private LocalDatabaseService service;

    public String getName() {
        return "Local Database";
    }

    public String getDescription() {
        return "Stores documents in folders on this computer";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The root service adds its own "data" subdirectory, so folders and documents end up under
        // ".localDatabase/data".
        service = LocalDatabaseService.createRoot(new File(GeneiousDirectories.getDataDirectory(), ".localDatabase"));
    }

    @Override
    public GeneiousService[] getServices() {
        // Before initialize runs there is no service, so an empty array is returned rather than
        // one that holds null.
        return service == null ? new GeneiousService[0] : new GeneiousService[]{service};
    }
}
