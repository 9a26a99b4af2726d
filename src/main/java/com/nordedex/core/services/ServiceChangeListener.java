package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Receives service-tree changes: those of one node (as a {@link ServiceTreeListener}) and those
 * broadcast for the whole tree by {@link ServiceEvents#addActionListener} and
 * {@link ServiceEvents#serviceChanges}.
 */
public interface ServiceChangeListener extends ServiceTreeListener {

    /** A service finished initializing and was added under <code>parent</code>. */
    void serviceAdded(ServiceEvents parent, ServiceEvents child);

    void serviceRemoved(ServiceEvents parent, ServiceEvents child);

    void serviceStatusChanged(ServiceEvents source, GeneiousService.ServiceStatus beforeStatus, GeneiousService.ServiceStatus afterStatus);

    void serviceSelected(ServiceEvents previous, ServiceEvents current);

    /**
     * @param previous the service that took the selection (may be null)
     * @param current the service that lost it
     */
    void serviceUnselected(ServiceEvents previous, ServiceEvents current);

    /**
     * Does nothing for every event, except that the node events are passed on to the matching
     * broadcast methods: a status change to {@link #serviceStatusChanged}, a removed child to
     * {@link #onServiceChanged} (with the removed child as the new service), a node whose tree
     * visibility changed to {@link #visibilityChanged}.
     */
    class ServiceChangeAdapter implements ServiceChangeListener, ServiceChanges, ServiceStatusListener {

        public void childAdded(ServiceEvents parent, ServiceEvents child) {
        }

        public void childRemoved(ServiceEvents parent, ServiceEvents child) {
            onServiceChanged(parent, child);
        }

        public void statusChanged(ServiceEvents node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            serviceStatusChanged(node, oldStatus, newStatus);
        }

        public void showInTreeChanged(ServiceEvents node) {
            visibilityChanged(node);
        }

        public void nodeNameChanged(ServiceEvents parent, ServiceEvents node) {
        }

        public void serviceAdded(ServiceEvents parent, ServiceEvents child) {
        }

        public void serviceRemoved(ServiceEvents parent, ServiceEvents child) {
        }

        public void serviceStatusChanged(ServiceEvents source, GeneiousService.ServiceStatus beforeStatus, GeneiousService.ServiceStatus afterStatus) {
        }

        public void serviceSelected(ServiceEvents previous, ServiceEvents current) {
        }

        public void serviceUnselected(ServiceEvents previous, ServiceEvents current) {
        }

        /**
         * @param oldService the parent the child was removed from
         * @param newService the removed child
         */
        public void onServiceChanged(ServiceEvents oldService, ServiceEvents newService) {
        }

        public void visibilityChanged(ServiceEvents service) {
        }
    }
}
