package com.nordedex.core.services;

/**
 * Finds the nodes of the service tree and holds the main window's {@link MainFrameHelper}.
 */
public final class ServicePanelManager {

    private static volatile ServiceEvents root;
    private static volatile MainFrameHelper mainFrameHelper;

    private ServicePanelManager() {
    }

    /**
     * Sets the root of the service tree that lookups search.
     */
    public static void register(ServiceEvents rootNode) {
        root = rootNode;
    }

    /**
     * @return the node whose service has this unique id, or null
     */
    public static ServiceEvents getServiceById(String uniqueId) {
        ServiceEvents r = root;
        if (r == null || uniqueId == null) return null;
        return find(r, uniqueId);
    }

    private static ServiceEvents find(ServiceEvents node, String uniqueId) {
        if (uniqueId.equals(node.getUniqueId())) return node;
        for (ServiceEvents child : node.getChildren()) {
            ServiceEvents found = find(child, uniqueId);
            if (found != null) return found;
        }
        return null;
    }

    public static void setMainFrameHelper(MainFrameHelper helper) {
        mainFrameHelper = helper;
    }

    /**
     * @return the main window's helper, or null when there is no main window
     */
    public static MainFrameHelper getMainFrameHelper() {
        return mainFrameHelper;
    }

    /**
     * @return the main window's helper, or null when there is no main window
     */
    public static MainFrameHelper getInstance() {
        return mainFrameHelper;
    }

    /**
     * @return true if every service agrees to shut down
     */
    public static boolean confirmServicesShutdown() {
        ServiceEvents r = root;
        return r == null || r.canShutdown();
    }

    /**
     * Shuts the whole service tree down.
     */
    public static void shutdown() {
        ServiceEvents r = root;
        if (r != null) {
            r.shutdown();
        }
    }
}
