package com.nordedex.core.documents;

/** A document list still being filled, which can be told to stop. */
public interface LiveDocumentList {
    void interrupt();

    boolean isInterruptRequested();
}
