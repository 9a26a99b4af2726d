/*
 * Background task that initializes one child service node and then clears the child's active flag.
 * Afterwards it announces the child to its owner's listeners through
 * ThreadUtilities.invokeNowOrLater. ServiceNode.addChild creates it and submits it to the
 * TaskExecutor.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import unnamed.BackgroundTask;

class ServiceInitTask extends BackgroundTask {
    final ServiceEvents service;
    final ServiceNode owner;

    ServiceInitTask(ServiceNode owner, String name, String description, Priority priority, ServiceEvents child) {
        super(name, description, priority);
        this.owner = owner;
        this.service = child;

    }

    @Override
    protected State execute() {
        // initialize() finishes before the active flag is cleared and before the child-added
        // notice, so listeners only hear of a child whose start-up has returned.
        service.initialize();
        ServiceEvents.addActionListener.setActive(service.getUniqueId(), false);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                ServiceEvents.addActionListener.notifyChildAdded(owner, service);
            }
        });

        return COMPLETED;
    }

}
