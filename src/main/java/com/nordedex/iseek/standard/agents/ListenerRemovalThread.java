/*
 * A thread named after the service that, when run, removes one GeneiousServiceListener from a
 * writable database service, so the removal happens away from the thread that asked for it.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

class ListenerRemovalThread extends Thread {

    final WritableDatabaseService service;
    final GeneiousServiceListener listener;
    final QueryAgent owner;

    ListenerRemovalThread(QueryAgent owner, String serviceName, WritableDatabaseService service, GeneiousServiceListener listener) {
        super(serviceName);
        this.owner = owner;
        this.service = service;
        this.listener = listener;
    }

    public void run() {
        service.removeGeneiousServiceListener(listener);
    }
}
