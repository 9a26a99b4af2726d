/*
 * Defines the clipboard data flavor for a sequence selection and the object it carries, a
 * DocumentSelection pairing a document's URN with a selection made in it.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.datatransfer.DataFlavor;

/**
 * Carries a sequence selection on the clipboard, together with the document it was made in.
 */
public final class SequenceSelectionTransfer {
    /**
     * Built from a class, so the flavor's representation class is DocumentSelection and data
     * fetched in this flavor is expected to be one.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(DocumentSelection.class, "SequenceSelection");

    private SequenceSelectionTransfer() {
    }

    public static class DocumentSelection {
        private final URN documentUrn;
        private final SequenceSelection selection;

        public DocumentSelection(URN documentUrn, SequenceSelection selection) {
            this.documentUrn = documentUrn;
            this.selection = selection;
        }

        public SequenceSelection getSelection() {
            return selection;
        }
    }
}
