/*
 * Decides how each newly added writable database service gets its saved operations resumed. Before
 * resumeOperations runs, the service is queued in pendingServices; afterwards a ServiceWaitThread
 * is started for it. In headless mode nothing happens.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.EdtUtilities;

final class ServiceAddedListener extends PluginUtilities.WritableDatabaseServicesListener {

    @Override
    public void serviceAdded(WritableDatabaseService service) {
        if (com.nordedex.geneious.publicapi.plugin.Geneious.isHeadless()) {
            return;
        }
        synchronized (OperationRegistry.pendingServices) {
            // The flag is read under the same lock resumeOperations holds, so no service is missed
            // or resumed twice.
            if (OperationRegistry.resumeStarted) {
                new ServiceWaitThread(this, "resuming operations from " + service.getName(), service).start();
            } else {
                OperationRegistry.pendingServices.add(service);
            }
        }
    }
}
