package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * An importer of the program's own that stores what it reads straight into the destination (with its folders)
 * instead of handing documents back one by one.
 */
public abstract class InternalDocumentFileImporter extends DocumentFileImporter {

    /**
     * @param importedDocuments the list the stored documents are added to
     */
    public abstract void importDocuments(List<File> files, WritableDatabaseService destination, ImportCallback callback,
                                         List<AnnotatedPluginDocument> importedDocuments, ProgressListener progressListener) throws DocumentImportException;
}
