/*
 * Rebuilds a database service's main-menu entries when the service reports that its actions
 * changed, reaching the menu manager through the owning registration's listener. When that service
 * is also the one currently selected, it is unselected and selected again so that the new actions
 * take effect.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

class ServiceActionsListener extends DatabaseServiceListener {
    final GeneiousService service;

    final ServiceRegistrationRunnable registration;

    ServiceActionsListener(ServiceRegistrationRunnable registration, GeneiousService service) {
        this.registration = registration;
        this.service = service;
    }

    public void actionsChanged() {
        registration.listener.mainMenuManager.removeServiceActions(registration.serviceEvents);
        registration.listener.mainMenuManager.addServiceActions(registration.serviceEvents);
        ServiceEvents selectedEvents = registration.listener.mainMenuManager.getMainFrameHelper().getSelectedService();
        // With nothing selected, or with another service selected, the menu rebuild above is all
        // that is needed.
        if (selectedEvents == null || selectedEvents.getService() != service) {
            return;
        }
        // reselect the service so that its changed actions are shown
        registration.listener.mainMenuManager.serviceUnselected();
        registration.listener.mainMenuManager.serviceSelected(selectedEvents);
    }
}
