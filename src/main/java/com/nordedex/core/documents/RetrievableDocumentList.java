package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/** A document list filled by retrieving from a database service (populate). */
public abstract class RetrievableDocumentList extends DocumentDownload {
    /** Retrieves the documents into this list; returns when done or interrupted. */
    public abstract void populate() throws DatabaseServiceException;

    /** @return the message the service gave at the end, or null */
    public abstract String getFinalStatus();

    public abstract boolean getFinalSuccess();
}
