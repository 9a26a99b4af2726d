package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServiceEvents;

/**
 * Service-tree helpers for plugins.
 */
public final class ServiceUtilities {

    private ServiceUtilities() {
    }

    /**
     * Blocks until the service tree has added its starting services and none is still initializing.
     */
    public static void waitForGeneiousServiceInitializationToComplete() {
        try {
            ServiceEvents.addActionListener.waitUntilFinished();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the service selected in the main window, or null
     */
    public static GeneiousService getSelectedService() {
        return ServiceUtilitiesImplementation.getSelectedService();
    }
}
