package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

/**
 * The top-level writable databases (the roots of the folder trees documents are kept in).
 */
public final class WritableServices {

    private WritableServices() {
    }

    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }
}
