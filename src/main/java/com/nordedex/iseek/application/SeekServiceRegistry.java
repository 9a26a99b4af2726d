/*
 * Builds the seek plugin's service tree once: it creates an ISeekServices, wraps it in a
 * ServiceNode, initializes that node and registers it with ServicePanelManager. It then registers
 * and initialises the plugins. replaceService swaps a service by unique ID with serviceAdding
 * events turned off during the swap and turned back on afterwards.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.PluginManager;

import java.util.List;

public class SeekServiceRegistry {
    /**
     * Initializes and gets the services provided by the seek plugin.
     *
     * @return the seek plugin's ISeekServices implementation
     */
    public static ISeekServices initializeAndGetServices() {
        // Runs before plugin registration so the shared services object exists by the time plugins
        // start.
        initialize();
        PluginManager.registerBuiltInPlugins();
        PluginManager.initialise();
        ServiceEvents.serviceAdding.setEnabled(true);
        return seekServices;
    }

    /**
     * Guards initialize so later calls reuse the same services object and node instead of
     * registering a second one.
     */
    private static boolean initialized = false;
    private static ISeekServices seekServices;
    private static ServiceEvents serviceNode;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        seekServices = new ISeekServices();
        serviceNode = new ServiceNode(seekServices);
        serviceNode.initialize();
        ServicePanelManager.register(serviceNode);
    }

    /**
     * Collects the node and all its descendants depth-first, each parent before its children.
     */
    private static void addWithDescendants(ServiceEvents root, List<ServiceEvents> results) {
        results.add(root);
        for (ServiceEvents child : root.getChildren()) {
            addWithDescendants(child, results);
        }
    }

    public static ServiceEvents getServiceRoot() {
        return serviceNode;
    }

    public static ISeekServices getSeekServices() {
        return seekServices;
    }

    public static void replaceService(GeneiousService newService) {
        // Adding events stay off while the old entry is removed and the new one added, then are
        // turned back on before waiting for all services to finish initializing.
        ServiceEvents.serviceAdding.setEnabled(false);
        initialize();

        // The old entry with the same ID is shut down first, so two services never share that ID
        // at once.
        removeServiceById(newService.getUniqueID());
        getSeekServices().notifyChildServiceAdded(newService);

        ServiceEvents.serviceAdding.setEnabled(true);
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    public static void removeServiceById(String uniqueId) {
        ServiceEvents serviceEvents = ServicePanelManager.getServiceById(uniqueId);
        // An unknown ID does nothing.
        if (serviceEvents != null) {
            serviceEvents.shutdown();
            getSeekServices().notifyChildServiceRemoved(serviceEvents.getService());
        }
    }
}
