/*
 * A retrieval callback that saves each annotated document it is handed, counts it, and turns the
 * count into the progress frame's message and bar; plain documents are refused with an exception.
 * The counter starts at zero and is never reset.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

import unnamed.DebugLog;

/**
 * Receives every document of the local database during the document upgrade and saves each one
 * again in the current format, reporting progress in the upgrade's progress frame.
 */
class DocumentUpgradeListener extends RetrieveCallback {

    private final Runnable upgradeTask;
    private final int totalDocuments;
    private final String message;
    /**
     * Documents saved so far; only the annotated-document _add raises it.
     */
    private int upgraded = 0;

    DocumentUpgradeListener(Runnable upgradeTask, int totalDocuments, String message, ProgressFrame frame) {
        super(frame);
        this.upgradeTask = upgradeTask;
        this.totalDocuments = totalDocuments;
        this.message = message;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        throw new IllegalStateException("The local database returns annotated documents only");
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        document.save(false);
        upgraded++;
        setMessage(message + "<br>" + upgraded + " of " + totalDocuments + " upgraded");
        // The maximum is never below the count, so if more documents arrive than totalDocuments
        // (501 of 500, say) the bar shows 501 of 501 rather than passing its end.
        setProgress(upgraded, Math.max(totalDocuments, upgraded));
        // Logs once per thousand documents (1000, 2000, ...), naming the task by its toString.
        if (upgraded % 1000 == 0) {
            DebugLog.log(upgradeTask + ": upgraded " + upgraded + " of " + totalDocuments + " documents");
        }
    }
}
