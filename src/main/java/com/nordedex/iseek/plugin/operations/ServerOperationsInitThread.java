/*
 * Runs once after service initialisation to give every present GeneiousServerService its server
 * variants of the registered operations. It then attaches a listener that adds or removes variants
 * as server services come and go. Finally it sets OperationRegistry.serverInitialized, which
 * releases every awaitServerInit caller.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.SeekServiceRegistry;

final class ServerOperationsInitThread
        extends Thread {

    ServerOperationsInitThread(String name) {
        super(name);
    }

    public void run() {
        // Blocks until the initial services are known, so the loop below sees every server present
        // at startup.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        for (GeneiousServerService service : GeneiousServerService.getGeneiousServerServices()) {
            OperationRegistry.addServerOperations(service);
        }
        // Also add an operation when a new Server is added, or remove when removed
        SeekServiceRegistry.getSeekServices().addGeneiousServiceListener(new GeneiousServiceListener() {
            // Status, name, label, icon and message changes don't affect which variants exist, so
            // these callbacks do nothing.
            public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
            }

            public void nameChanged() {
            }

            @Override
            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            @Override
            public void childServiceAdded(GeneiousService geneiousService) {
                // Only server services change the variants; other child services are ignored.
                if (geneiousService instanceof GeneiousServerService) {
                    OperationRegistry.addServerOperations((GeneiousServerService) geneiousService);
                }
            }

            public void setMessage(String s) {
            }

            @Override
            public void childServiceRemoved(GeneiousService geneiousService) {
                if (geneiousService instanceof GeneiousServerService) {
                    OperationRegistry.removeServerOperations((GeneiousServerService) geneiousService);
                }
            }
        });
        // Set last, after the existing servers are covered and the listener is attached.
        OperationRegistry.serverInitialized.set(true);
    }

}
