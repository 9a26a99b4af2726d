package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.ISeekServices;

/**
 * Services the program keeps for itself.
 */
public final class PrivateServices {

    private PrivateServices() {
    }

    /**
     * @return the root folder of the local database, or null before it is added
     */
    public static WritableDatabaseService getRootService() {
        return ISeekServices.getLocalDatabaseService();
    }

    /**
     * @return true for services the user does not see in the service tree
     */
    public static boolean isPrivateService(GeneiousService service) {
        return !service.showInServiceTree();
    }

    /**
     * @return true if the data location was new when the program started
     */
    public static boolean isCleanInstall() {
        return PrivateDataLocation.isFreshLocation();
    }
}
