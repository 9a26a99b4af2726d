package com.nordedex.core.documents;

/** A component documents can be dragged or copied out of. */
public interface DocumentExporter {
    /** @return the selected documents as a transferable, or null if there are none */
    DocumentListTransferable exportDocuments();
}
