package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/** Told when documents of a document list are added, removed or changed. */
public interface DocumentListListener {
    void documentAdded(AnnotatedPluginDocument document);

    void documentRemoved(AnnotatedPluginDocument document);

    /** @param saved true when the change was a save */
    void documentChanged(AnnotatedPluginDocument document, boolean saved);
}
