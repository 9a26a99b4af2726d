package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.Collections;
import java.util.List;

/**
 * Hands out the folder actions (new, move, rename, colour, export...) of writable databases once the
 * program has installed them.
 */
public final class WritableDatabaseServiceActionsProvider {

    /**
     * Makes the actions for one folder.
     */
    public interface Implementation {
        List<GeneiousAction> getActions(WritableDatabaseService service);
    }

    private static volatile Implementation implementation;

    private WritableDatabaseServiceActionsProvider() {
    }

    public static void setImplementation(Implementation actions) {
        implementation = actions;
    }

    /**
     * @return the folder actions for <code>service</code>; none before they are installed
     */
    public static List<GeneiousAction> getActions(WritableDatabaseService service) {
        Implementation impl = implementation;
        return impl == null ? Collections.<GeneiousAction>emptyList() : impl.getActions(service);
    }
}
