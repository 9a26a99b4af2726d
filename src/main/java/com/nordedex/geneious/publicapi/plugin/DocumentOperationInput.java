/*
 * Bundles the documents an operation is run on with three optional settings: where it runs, which
 * part of the sequences is selected and where the results go. These travel as one object to
 * getOptions and similar calls. The document array is copied when built and again on each array
 * read. The other three fields start null and stay null until their setter is called.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What an operation's options are made for: the input documents, the sequence selection, where it runs and
 * where its results go. The setters return this so calls can be chained.
 */
public class DocumentOperationInput {
    private final AnnotatedPluginDocument[] inputDocuments;
    private OperationLocationOptions locationOptions;
    private SequenceSelection sequenceSelection;
    private WritableDatabaseService resultsLocation;

    public DocumentOperationInput(AnnotatedPluginDocument... inputDocuments) {
        // A null array, as from passing an explicit null to the varargs form, becomes an empty
        // one, so the getters never see null.
        this.inputDocuments = inputDocuments == null ? new AnnotatedPluginDocument[0] : inputDocuments.clone();
    }

    public DocumentOperationInput(List<AnnotatedPluginDocument> inputDocuments) {
        // A null list is not turned into an empty one here; calling toArray on it throws.
        this(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]));
    }

    public AnnotatedPluginDocument[] getInputDocumentsArray() {
        // Returns a fresh copy each time, so writing into the result does not reach the stored
        // array.
        return inputDocuments.clone();
    }

    public List<AnnotatedPluginDocument> getInputDocumentsList() {
        // Arrays.asList gives a view of the stored array, and the wrapper makes that view
        // read-only.
        return Collections.unmodifiableList(Arrays.asList(inputDocuments));
    }

    public OperationLocationOptions getLocationOptions() {
        return locationOptions;
    }

    public DocumentOperationInput setLocationOptions(OperationLocationOptions locationOptions) {
        this.locationOptions = locationOptions;
        return this;
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    public DocumentOperationInput setSequenceSelection(SequenceSelection sequenceSelection) {
        this.sequenceSelection = sequenceSelection;
        return this;
    }

    public WritableDatabaseService getResultsLocation() {
        return resultsLocation;
    }

    public DocumentOperationInput setResultsLocation(WritableDatabaseService resultsLocation) {
        this.resultsLocation = resultsLocation;
        return this;
    }
}
