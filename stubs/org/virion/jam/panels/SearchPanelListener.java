// Stand-in for SearchPanelListener of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.panels;

/** Told when the text of a SearchPanel starts a search (non-empty text) or stops it (cleared). */
public interface SearchPanelListener {
    void searchStarted(String searchText);

    void searchStopped();
}
