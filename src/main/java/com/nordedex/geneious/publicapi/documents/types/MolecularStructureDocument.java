package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/** A 3D molecular structure. */
public interface MolecularStructureDocument extends PluginDocument {
}
