package com.nordedex.iseek.databasepanel;

/** Told when a search of a SearchModel has finished (modelChanged) or the model was reset (modelReset). */
public interface SearchModelListener {
    void modelChanged();

    void modelReset();
}
