package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/** Runs the operation of a record again, on the record's input documents or on given ones. */
public class OperationRerunner {
    private OperationRerunner() {
    }

    /** @throws DocumentOperationException if an input document is gone or the operation is unknown */
    public static void run(OperationRecordDocument record, ProgressListener progress) throws DocumentOperationException {
        run(record, progress, null);
    }

    /**
     * @param inputDocuments the documents to run on, or null for the record's input documents
     * @throws DocumentOperationException if an input document is gone or the operation is unknown
     */
    public static void run(OperationRecordDocument record, ProgressListener progress, List<AnnotatedPluginDocument> inputDocuments) throws DocumentOperationException {
        List<AnnotatedPluginDocument> inputs = new ArrayList<AnnotatedPluginDocument>();
        if (inputDocuments != null) {
            inputs.addAll(inputDocuments);
        } else {
            for (URN urn : record.getParentDocuments()) {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                if (document == null) {
                    throw new DocumentOperationException("An input document of this operation no longer exists (" + urn + ")");
                }
                inputs.add(document);
            }
        }
        DocumentOperation operation = OperationRegistry.getOperationById(record.getOperationId());
        if (operation == null) {
            throw new DocumentOperationException("The operation " + record.getOperationId() + " is not available");
        }
        Options options = operation.getOptions(record.getOptionsValues(), inputs, inputs);
        AnnotatedPluginDocument[] inputArray = inputs.toArray(new AnnotatedPluginDocument[inputs.size()]);
        List<AnnotatedPluginDocument> results = operation.performOperation(inputArray, progress, options);
        if (results != null && !results.isEmpty()) {
            DocumentUtilities.addAndReturnGeneratedDocuments(inputs, true, results);
        }
    }
}
