package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekServices;

import java.util.ArrayList;
import java.util.List;

/**
 * The top-level writable databases, private ones included.
 */
public final class PrivateServiceRegistry {

    private PrivateServiceRegistry() {
    }

    public static List<WritableDatabaseService> getServices() {
        return new ArrayList<WritableDatabaseService>(ISeekServices.getWritableDatabaseServices());
    }
}
