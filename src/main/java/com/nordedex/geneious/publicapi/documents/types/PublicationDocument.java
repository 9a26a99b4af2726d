package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/** A literature reference. */
public interface PublicationDocument extends PluginDocument {
}
