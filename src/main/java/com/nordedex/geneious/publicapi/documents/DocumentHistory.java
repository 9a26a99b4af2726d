package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/** The record of what was done to a document, oldest entry first. */
public interface DocumentHistory {
    DocumentHistoryEntryImplementation createDocumentHistoryEntry();

    /** Adds the entry; it is kept when {@link #save()} runs. */
    void addHistoryEntry(DocumentHistoryEntryImplementation entry);

    /** @param saveNow also save the history at once */
    void addHistoryEntry(DocumentHistoryEntryImplementation entry, boolean saveNow);

    List<DocumentHistoryEntryImplementation> getHistoryEntries();

    /** Stores the history with the document (as its "DocumentHistory" additional XML). */
    void save();
}
