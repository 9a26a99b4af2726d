/*
 * Background thread that polls a database service every 100 ms until it is available or shutting
 * down, and hands an available service to OperationRegistry.resumeFrom.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class ServiceWaitThread extends Thread {
    final ServiceAddedListener owner;
    final WritableDatabaseService service;

    ServiceWaitThread(ServiceAddedListener o, String name, WritableDatabaseService service) {
        super(name);
        owner = o;
        this.service = service;
    }

    @Override
    public void run() {
        while (service.getStatus(true) != GeneiousService.ServiceStatus.AVAILABLE &&
                !service.hasShutdownOrStartedShuttingDown())
            ThreadUtilities.sleep(100);

        // The loop also ends on shutdown, so the status is read again to resume only a service
        // that actually became available.
        if (service.getStatus(true) == GeneiousService.ServiceStatus.AVAILABLE) {
            OperationRegistry.resumeFrom(service);
        }
    }
}
