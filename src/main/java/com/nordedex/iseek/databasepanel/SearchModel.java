package com.nordedex.iseek.databasepanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of the searches of one search panel (basic or advanced): whether a search runs, and
 * whether browsing was refused. Listeners are told when a search finishes and when the model resets.
 */
public class SearchModel {
    private final List<SearchModelListener> listeners = new CopyOnWriteArrayList<SearchModelListener>();
    private volatile boolean searching;
    private volatile boolean browseUnavailable;

    public void addListener(SearchModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SearchModelListener listener) {
        listeners.remove(listener);
    }

    /** The search has ended (finished, failed or cancelled). */
    public void finishSearch() {
        searching = false;
        for (SearchModelListener listener : listeners) {
            listener.modelChanged();
        }
    }

    /** The service cannot be browsed: nothing is listed until the user searches. */
    public void showBrowseUnavailable() {
        searching = false;
        browseUnavailable = true;
        for (SearchModelListener listener : listeners) {
            listener.modelReset();
        }
    }
}
