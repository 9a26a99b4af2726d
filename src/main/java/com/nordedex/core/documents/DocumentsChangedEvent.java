/*
 * Carries the documents that changed as a read-only list.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.List;

/** Tells which documents of a list changed. */
public class DocumentsChangedEvent {
    private final List<AnnotatedPluginDocument> documents;

    public DocumentsChangedEvent(List<AnnotatedPluginDocument> documents) {
        // Wraps the caller's list rather than copying it, so later changes the caller makes still
        // show through getDocuments.
        this.documents = Collections.unmodifiableList(documents);
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }
}
