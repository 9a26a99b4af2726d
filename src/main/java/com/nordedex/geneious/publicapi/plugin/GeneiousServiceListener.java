package com.nordedex.geneious.publicapi.plugin;

/**
 * Receives the events of a {@link GeneiousService}. Every method does nothing by default.
 */
public abstract class GeneiousServiceListener {

    public void statusChanged(GeneiousService.ServiceStatus newStatus) {
    }

    public void setMessage(String message) {
    }

    public void serviceTreeLabelChanged() {
    }

    public void nameChanged() {
    }

    public void iconsChanged() {
    }

    public void childServiceAdded(GeneiousService childService) {
    }

    public void childServiceRemoved(GeneiousService childService) {
    }
}
