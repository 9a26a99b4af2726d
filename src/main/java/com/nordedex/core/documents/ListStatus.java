package com.nordedex.core.documents;

/** The filling state of a document list that is filled in the background. */
public interface ListStatus {
    enum Status {
        UNPOPULATED, POPULATING, POPULATED, INTERRUPTED
    }

    Status getStatus();
}
