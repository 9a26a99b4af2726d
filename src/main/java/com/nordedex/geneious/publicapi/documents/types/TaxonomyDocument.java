package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/** A taxonomy entry. */
public interface TaxonomyDocument extends PluginDocument {
}
