package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Loads the plugin documents of annotated documents and keeps them in memory until release(),
 * so an operation doesn't load them twice.
 */
public class DocumentLoader {
    private final List<PluginDocument> held = new ArrayList<PluginDocument>();

    /**
     * @param reportFailure log why a document could not be loaded
     * @param parent the window a message would belong to, or null
     * @param progress told of progress and asked whether to stop, or null
     * @return false if a document could not be loaded or loading was canceled
     */
    public boolean load(List<AnnotatedPluginDocument> documents, boolean reportFailure, Component parent, ProgressListener progress) {
        if (progress == null) {
            progress = ProgressListener.EMPTY;
        }
        int i = 0;
        for (AnnotatedPluginDocument document : documents) {
            if (progress.isCanceled()) {
                return false;
            }
            progress.setProgress(i++, documents.size());
            try {
                PluginDocument loaded = document.getDocumentOrThrow(reportFailure, progress, DocumentOperationException.class);
                synchronized (held) {
                    held.add(loaded);
                }
            } catch (DocumentOperationException e) {
                if (reportFailure) {
                    DebugLog.warn("Could not load " + document.getName() + ": " + e.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /** The same as {@link #load(List, boolean, Component, ProgressListener)}. */
    public boolean loadDocuments(List<AnnotatedPluginDocument> documents, boolean reportFailure, Component parent, ProgressListener progress) {
        return load(documents, reportFailure, parent, progress);
    }

    /** Lets the loaded documents be freed again. */
    public void release() {
        synchronized (held) {
            held.clear();
        }
    }
}
