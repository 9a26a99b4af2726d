package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence selection together with the documents its indices refer to. Without a selection, the whole of every
 * document is meant.
 */
public class SequenceSelectionWithDocuments {
    private final List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;

    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents) {
        this(documents, null);
    }

    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents, SequenceSelection selection) {
        this.documents = Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(documents));
        this.selection = selection;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    /**
     * @return the selection, or null when the whole documents are meant
     */
    public SequenceSelection getSelection() {
        return selection;
    }
}
