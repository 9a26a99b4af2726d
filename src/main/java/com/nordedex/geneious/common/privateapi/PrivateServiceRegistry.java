package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ISeekServices;

import java.util.ArrayList;

import jebl.util.ProgressListener;

/**
 * The top-level writable databases, private ones included.
 */
public final class PrivateServiceRegistry {

    private PrivateServiceRegistry() {
    }

    public static Services getServices() {
        return new Services();
    }

    /**
     * The registered services at the time they were asked for.
     */
    public static class Services extends ArrayList<WritableDatabaseService> {
        private Services() {
            super(ISeekServices.getWritableDatabaseServices());
        }

        /**
         * Copies the document into each of the services.
         * @return the copy in the first service, or null when there is none
         */
        public AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            AnnotatedPluginDocument firstCopy = null;
            for (WritableDatabaseService service : this) {
                AnnotatedPluginDocument copy = service.addDocumentCopy(document, progressListener);
                if (firstCopy == null) {
                    firstCopy = copy;
                }
            }
            return firstCopy;
        }
    }
}
