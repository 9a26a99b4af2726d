package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Rules for saving documents that operations return.
 */
public final class OperationUtilities {

    private OperationUtilities() {
    }

    /**
     * @return whether the document is already stored in a database (so saving it somewhere makes a copy)
     */
    public static boolean isCopy(AnnotatedPluginDocument document) {
        return document.getDatabase() != null;
    }

    /**
     * @return whether the document is stored in the destination itself
     */
    public static boolean isCopyTo(AnnotatedPluginDocument document, WritableDatabaseService destination) {
        DatabaseService database = document.getDatabase();
        return database != null && destination != null && database.equals(destination);
    }
}
