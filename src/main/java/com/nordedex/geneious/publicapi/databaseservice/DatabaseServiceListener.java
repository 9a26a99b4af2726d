package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Receives the events of a {@link DatabaseService}. Every method does nothing by default.
 */
public abstract class DatabaseServiceListener {

    /** The documents a browse query returns have changed. */
    public void browsableContentsChanged() {
    }

    /** The fields the service can search or show have changed. */
    public void fieldsChanged() {
    }

    public void extendedSearchOptionsChanged() {
    }

    public void searchableStatusChanged(boolean searchable, String reason) {
    }

    /** The service's actions have changed. */
    public void actionsChanged() {
    }

    /** A copy of <code>doc</code> is about to be added to the service. */
    public void documentCopyAboutToBeAdded(AnnotatedPluginDocument doc) {
    }

    /**
     * <code>doc</code> was moved into the service from <code>origin</code> (null if not known).
     */
    public void documentMoved(AnnotatedPluginDocument doc, DatabaseService origin) {
    }
}
