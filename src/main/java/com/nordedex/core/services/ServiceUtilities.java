package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Service helpers for the document lists.
 */
public final class ServiceUtilities {

    private ServiceUtilities() {
    }

    /**
     * @return true if a document the service returned should be shown: the service is not shutting down
     */
    public static boolean acceptsDocument(AnnotatedPluginDocument document, DatabaseService service) {
        return document != null && !service.hasShutdownOrStartedShuttingDown();
    }
}
