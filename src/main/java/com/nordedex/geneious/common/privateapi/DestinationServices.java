/*
 * Gives where generated documents can be saved: the writable databases that ISeekServices reports,
 * without those PrivateServices marks as private, plus the local database as the default.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.ISeekServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Where generated documents can be saved.
 */
public final class DestinationServices {

    private DestinationServices() {
    }

    /**
     * @return the top-level writable databases the user sees
     */
    public static List<GeneiousService> getServices() {
        List<GeneiousService> result = new ArrayList<GeneiousService>();
        // A new list is built on each call, in the order ISeekServices gives, so callers may
        // change it freely.
        for (WritableDatabaseService service : ISeekServices.getWritableDatabaseServices()) {
            if (!PrivateServices.isPrivateService(service)) {
                result.add(service);
            }
        }
        return result;
    }

    /**
     * @return the local database
     */
    public static WritableDatabaseService getDefaultDestination() {
        return ISeekServices.getLocalDatabaseService();
    }
}
