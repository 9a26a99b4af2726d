/*
 * Concrete concatenation operation that returns both outputs from performOperation as a list. Its
 * constructor is package-private, so only classes in this package can create it.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.ProgressListener;

public class TestConcatenateOperationThatReturnsDocuments extends TestConcatenateOperation {
    TestConcatenateOperationThatReturnsDocuments(String uniqueId) {
        super(uniqueId);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        return createOutputs(annotatedDocuments, options);
    }
}
