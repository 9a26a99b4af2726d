/*
 * Listens on the Deleted Items service and, when a document is moved, stamps it with the unique ID
 * of the service it came from and saves it, so a later restore knows where to put it back.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import static com.nordedex.geneious.publicapi.documents.DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD;

class DeletedItemsListener extends DatabaseServiceListener {
    final DeletedItemsInitializer initializer;

    DeletedItemsListener(DeletedItemsInitializer initializer) {
        this.initializer = initializer;
    }

    public void documentMoved(AnnotatedPluginDocument doc, DatabaseService origin) {
        // With no origin nothing is recorded, and restoreDocuments then falls back to the
        // enclosing folder's hidden element or reports the document as unrecorded.
        if (origin != null) {
            doc.setFieldValue(DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD, origin.getUniqueID());
            doc.save();
        }
    }
}
