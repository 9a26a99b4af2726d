package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

import jebl.util.ProgressListener;

/** The documents of a folder of a writable database, which can be moved to another folder. */
public interface LocalFolderDocumentList {
    /** @return whether documents of this list can be moved into folder (same database) */
    boolean canMoveWithin(WritableDatabaseService folder);

    void moveDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService folder, ProgressListener progress) throws DatabaseServiceException;
}
