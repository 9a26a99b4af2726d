package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/** A phylogenetic tree document. */
public interface TreeDocument extends PluginDocument {
}
