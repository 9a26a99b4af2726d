package com.nordedex.geneious.publicapi.documents;

/** A cut-down document standing for a full document that has not been downloaded. */
public interface SummaryDocument extends PluginDocument {
}
