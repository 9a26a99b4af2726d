package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

import jebl.util.ProgressListener;

/** Copies a folder, with its documents and sub-folders, into another folder. */
public class ServiceCopier {
    private ServiceCopier() {
    }

    /**
     * Makes a folder of the same name in destination and copies everything into it. Stops,
     * keeping what was copied, when the progress listener is canceled.
     */
    public static void copy(WritableDatabaseService original, WritableDatabaseService destination, ProgressListener progress) throws DatabaseServiceException {
        WritableDatabaseService copy = destination.createChildFolder(original.getFolderName());
        progress.setMessage("Copying " + original.getFolderName());
        List<AnnotatedPluginDocument> documents = original.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        for (AnnotatedPluginDocument document : documents) {
            if (progress.isCanceled()) {
                return;
            }
            copy.addDocumentCopy(document, ProgressListener.EMPTY);
        }
        for (GeneiousService child : original.getChildServices()) {
            if (progress.isCanceled()) {
                return;
            }
            if (child instanceof WritableDatabaseService) {
                copy((WritableDatabaseService) child, copy, progress);
            }
        }
    }
}
