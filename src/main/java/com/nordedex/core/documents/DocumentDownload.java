package com.nordedex.core.documents;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Documents being downloaded (or retrieved) in the background: listeners on the list hear of
 * each document as it arrives, completionListeners when it ends, and cancel stops it.
 */
public abstract class DocumentDownload extends DocumentList2 {
    /** Fired once when the download ends, whether complete, failed or canceled. */
    public final SimpleListenerManager completionListeners = new SimpleListenerManager();

    public abstract void cancel();
}
