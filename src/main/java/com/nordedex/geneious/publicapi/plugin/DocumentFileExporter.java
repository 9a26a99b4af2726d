package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Writes documents to a file of one format.
 */
public abstract class DocumentFileExporter {

    public abstract String getFileTypeDescription();

    /**
     * @return the extension including its leading dot, e.g. ".fasta"
     */
    public abstract String getDefaultExtension();

    /**
     * Unique per exporter class; the class name unless overridden.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @return the kinds of document selections this exporter accepts
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return options that don't depend on the documents, or null when there are none
     */
    public Options getOptions() {
        return null;
    }

    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return getOptions();
    }

    /**
     * @return true if the format cannot hold everything in the documents
     */
    public boolean mayDiscardInformation() {
        return true;
    }

    public abstract void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException;

    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        AnnotatedPluginDocument[] annotatedDocuments = new AnnotatedPluginDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            annotatedDocuments[i] = DocumentUtilities.createAnnotatedPluginDocument(documents[i]);
        }
        export(file, annotatedDocuments, progressListener, options);
    }
}
