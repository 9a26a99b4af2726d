package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Thrown by a database when retrieving documents was cancelled.
 */
public class DocumentRetrievalCanceledException extends DatabaseServiceException {

    public DocumentRetrievalCanceledException() {
        super("Document retrieval cancelled", false);
    }
}
