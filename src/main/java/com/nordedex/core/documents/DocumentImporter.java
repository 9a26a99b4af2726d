/*
 * Declares how a component accepts a transferred document list and which policy to apply when
 * names clash.
 */
package com.nordedex.core.documents;

/**
 * Can import DocumentListTransferables to this JComponent
 */
public interface DocumentImporter {
    public enum DuplicateNamePolicy {
        noAction,
        giveUniqueName,
        promptAndReplace
    }

    public void importDocuments(DocumentListTransferable doclist, DuplicateNamePolicy duplicateNamePolicy);

    public String getUniqueIdentifier();
}
