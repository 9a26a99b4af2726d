package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;

import java.util.List;

/**
 * A database service that is not writable as a whole but lets some documents be deleted or some
 * fields be edited.
 */
public interface PartiallyWritableDatabaseService {

    boolean canDeleteDocuments(List<AnnotatedPluginDocument> documents);

    void deleteDocuments(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException;

    boolean canEditDocumentField(AnnotatedPluginDocument document, DocumentField field);

    void editDocumentField(AnnotatedPluginDocument document, DocumentFieldAndValue newValue) throws DatabaseServiceException;
}
