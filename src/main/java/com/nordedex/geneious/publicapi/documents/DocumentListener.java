package com.nordedex.geneious.publicapi.documents;

public interface DocumentListener {
    /** @param saved true when the change was a save */
    void documentChanged(AnnotatedPluginDocument document, boolean saved);
}
