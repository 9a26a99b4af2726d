/*
 * Concrete concatenation operation that delivers its outputs through the operation callback
 * instead of returning them. When the createActiveLinks option is set, it first registers the
 * options, serialized under an element named "x", and the input documents with the callback for
 * actively linked descendants. It then adds each output document to the callback in turn.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.Arrays;
import java.util.Collections;

import jebl.util.ProgressListener;

public class TestConcatenateOperationThatUsesCallback extends TestConcatenateOperation {

    public TestConcatenateOperationThatUsesCallback(String uniqueId) {
        super(uniqueId);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        if(((TestOptions)options).createActiveLinksOption.getValue()) {
            // Done before any output is added; the third argument is an empty document list.
            callback.setOptionsForActivelyLinkedDescendants(options.valuesToXML("x"), Arrays.asList(annotatedDocuments), Collections.<AnnotatedPluginDocument>emptyList());
        }
        for (AnnotatedPluginDocument outputDocument : createOutputs(annotatedDocuments, options)) {
            callback.addDocument(outputDocument, true, ProgressListener.EMPTY);
        }
    }
}
