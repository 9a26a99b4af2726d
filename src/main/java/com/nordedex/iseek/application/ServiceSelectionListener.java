/*
 * Relays service selection changes to the MainMenuManager through
 * ThreadUtilities.invokeNowOrLater: a selection runs a ServiceRegistrationRunnable for the newly
 * selected service, and an unselection removes the actions cached for the service passed as
 * current.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServiceChanges;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceSelectionListener extends ServiceChanges.ServiceChangeAdapter {

    final MainMenuManager mainMenuManager;

    ServiceSelectionListener(MainMenuManager mainMenuManager) {
        this.mainMenuManager = mainMenuManager;
    }

    @Override
    public void serviceSelected(ServiceEvents previous, final ServiceEvents current) {
        ThreadUtilities.invokeNowOrLater(new ServiceRegistrationRunnable(this, current));

    }

    @Override
    public void serviceUnselected(ServiceEvents previous, final ServiceEvents current) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                mainMenuManager.removeServiceActions(current);
            }
        });
    }
}
