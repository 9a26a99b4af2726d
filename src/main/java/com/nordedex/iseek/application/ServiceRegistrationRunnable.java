/*
 * When run, adds a service's actions to the main menu. For database services it also registers a
 * ServiceActionsListener, so later action changes rebuild those menu entries.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

class ServiceRegistrationRunnable implements Runnable {

    final ServiceEvents serviceEvents;

    final ServiceSelectionListener listener;

    ServiceRegistrationRunnable(final ServiceSelectionListener listener, final ServiceEvents serviceEvents) {
        this.listener = listener;
        this.serviceEvents = serviceEvents;
    }

    @Override
    public void run(){
        listener.mainMenuManager.addServiceActions(serviceEvents);
        final GeneiousService service = serviceEvents.getService();
        // A service that is not a DatabaseService gets its actions added once, with no listener to
        // refresh them.
        if (service instanceof DatabaseService) {
            ((DatabaseService) service).addDatabaseServiceListener(new ServiceActionsListener(this, service));
        }
    }
}
