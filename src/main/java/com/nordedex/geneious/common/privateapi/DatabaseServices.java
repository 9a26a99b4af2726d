package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekServices;

/**
 * Gives access to the local database.
 */
public final class DatabaseServices {

    private DatabaseServices() {
    }

    /**
     * @return the root folder of the local database, or null before it is added
     */
    public static WritableDatabaseService getDatabaseService() {
        return ISeekServices.getLocalDatabaseService();
    }
}
