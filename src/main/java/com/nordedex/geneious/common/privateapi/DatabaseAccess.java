package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekServices;

/**
 * Gives the command line access to the local database.
 */
public final class DatabaseAccess {

    private DatabaseAccess() {
    }

    /**
     * @return the root folder of the local database, or null before it is added
     */
    public static WritableDatabaseService getService() {
        return ISeekServices.getLocalDatabaseService();
    }

    /**
     * @return the local database, waiting for the services to finish starting if it is not there yet
     */
    public static WritableDatabaseService getWritableDatabase() {
        if (ISeekServices.getLocalDatabaseService() == null) {
            com.nordedex.geneious.publicapi.plugin.ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        }
        return ISeekServices.getLocalDatabaseService();
    }
}
