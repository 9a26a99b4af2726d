/*
 * Asks the provider that the main window sets for its selected service, returning null when no
 * provider is set or nothing is selected.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServiceEvents;

import unnamed.ServiceUtilitiesProvider;

/**
 * Connects {@link ServiceUtilities} to the main window that knows the selected service.
 */
public final class ServiceUtilitiesImplementation {

    private static volatile ServiceUtilitiesProvider provider;

    private ServiceUtilitiesImplementation() {
    }

    public static void setImplementation(ServiceUtilitiesProvider serviceProvider) {
        provider = serviceProvider;
    }

    static GeneiousService getSelectedService() {
        // Read into a local once, so a concurrent setImplementation cannot change it between the
        // null check and the call.
        ServiceUtilitiesProvider p = provider;
        ServiceEvents selected = p == null ? null : p.getSelectedService();
        return selected == null ? null : selected.getService();
    }
}
