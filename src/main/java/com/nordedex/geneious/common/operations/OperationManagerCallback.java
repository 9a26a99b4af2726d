package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The callback of one operation run that the program keeps track of: what it runs on, its results, whether it
 * was cancelled or has completed. Registered with {@link OperationManagerListeners} while it runs.
 */
public abstract class OperationManagerCallback extends DocumentOperation.OperationCallback implements XMLSerializable {

    /**
     * Asks a running operation to stop.
     */
    public interface Canceller {
        void cancel();
    }

    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final List<Runnable> finishedListeners = new ArrayList<Runnable>();

    public abstract Options getOptions();

    public abstract SequenceSelection getSelection();

    /**
     * @return every document the run has saved (components included)
     */
    public abstract List<AnnotatedPluginDocument> getResultDocuments();

    public List<AnnotatedPluginDocument> getDocuments() {
        return getSelectedDocuments();
    }

    public SequenceSelection getSequenceSelection() {
        return getSelection();
    }

    public List<AnnotatedPluginDocument> getResults() {
        return getResultDocuments();
    }

    public Canceller getCanceller() {
        return new Canceller() {
            public void cancel() {
                canceled.set(true);
                ProgressFrame progressFrame = getProgressFrame();
                if (progressFrame != null) {
                    progressFrame.cancel();
                }
            }
        };
    }

    public boolean isCanceled() {
        if (canceled.get()) {
            return true;
        }
        ProgressFrame progressFrame = getProgressFrame();
        return progressFrame != null && progressFrame.isCanceled();
    }

    /**
     * Marks the run as over.
     * @param wasCanceled whether it ended because it was cancelled (or failed)
     */
    public void setCompleted(boolean wasCanceled) {
        if (wasCanceled) {
            canceled.set(true);
        }
        completed.set(true);
    }

    /**
     * Releases what the run held on to; called once after it completed.
     */
    public void cleanUp() {
    }

    /**
     * Tells the finished listeners and the operation state listeners that the run is over.
     */
    public void notifyFinished() {
        List<Runnable> listeners;
        synchronized (finishedListeners) {
            listeners = new ArrayList<Runnable>(finishedListeners);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        OperationManagerListeners.fireOperationFinished(this);
    }
}
