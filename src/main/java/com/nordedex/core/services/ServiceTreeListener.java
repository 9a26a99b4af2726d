package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Receives the changes of one node of the service tree (see {@link ServiceEvents#addListener}).
 */
public interface ServiceTreeListener {

    void childAdded(ServiceEvents parent, ServiceEvents child);

    void childRemoved(ServiceEvents parent, ServiceEvents child);

    void statusChanged(ServiceEvents node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    void showInTreeChanged(ServiceEvents node);

    void nodeNameChanged(ServiceEvents parent, ServiceEvents node);
}
