package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the viewers of a document frame for the documents it shows, and its title from them.
 * Runs on the event dispatch thread (posted there by {@link DocumentTable.FrameViewerRefresh}).
 */
final class FrameViewerRefresher implements Runnable {

    private final DocumentTable.FrameViewerRefresh owner;

    FrameViewerRefresher(DocumentTable.FrameViewerRefresh owner) {
        this.owner = owner;
    }

    public void run() {
        ISeekDocumentFrame frame = owner.val$frame;
        SplittableViewersPanel panel = frame.getDocumentPanel();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(panel.getDocuments());
        // A closed frame has nothing to refresh; clear() is refused when the user keeps unsaved changes.
        if (!frame.isDisplayable() || documents.isEmpty() || !panel.clear()) {
            return;
        }
        panel.setDocuments(documents, null);
        frame.setTitle(panel.getNameForDocuments());
    }
}
