package com.nordedex.core.documents;

/** Marks a document list that gets its documents from a database service. */
public interface DocumentListProvider {
}
