package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Receives the documents a database service finds for a query, and reports the progress of the
 * retrieval. A callback made around another progress listener passes progress, messages and
 * cancellation on to it (and status, warnings and fields too when it is itself a RetrieveCallback).
 */
public abstract class RetrieveCallback extends ProgressListener {

    private final ProgressListener wrapped;

    public RetrieveCallback() {
        this(null);
    }

    public RetrieveCallback(ProgressListener wrapped) {
        this.wrapped = wrapped;
    }

    protected abstract void _add(PluginDocument document, Map<String, Object> searchResultProperties);

    protected abstract void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * Hands a found document to the callback. A null map counts as no properties.
     */
    public final void add(PluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties == null ? Collections.<String, Object>emptyMap() : searchResultProperties);
    }

    public final void add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties == null ? Collections.<String, Object>emptyMap() : searchResultProperties);
    }

    /**
     * A previously added document is no longer part of the results.
     */
    public void remove(AnnotatedPluginDocument document) {
        if (wrapped instanceof RetrieveCallback) {
            ((RetrieveCallback) wrapped).remove(document);
        }
    }

    /**
     * Services that keep adding results after retrieve returns must first ask here. The callback
     * fires <code>listener</code> once it no longer wants changes.
     *
     * @return true if the callback accepts changes after retrieve returns
     */
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
        if (wrapped instanceof RetrieveCallback) {
            return ((RetrieveCallback) wrapped).acceptsChangesAfterRetrieveCompletes(listener);
        }
        return false;
    }

    /** Services that run on after a cancel may ask to be told when the search is cancelled. */
    public void addSearchCancelledListener(SimpleListener listener) {
        if (wrapped instanceof RetrieveCallback) {
            ((RetrieveCallback) wrapped).addSearchCancelledListener(listener);
        }
    }

    public void setPropertyFields(List<DocumentField> tableFields, DocumentField mainDocumentField) {
        if (wrapped instanceof RetrieveCallback) {
            ((RetrieveCallback) wrapped).setPropertyFields(tableFields, mainDocumentField);
        }
    }

    public final void setStatus(String message, long count, boolean timeIsApproximate, long estimatedTimeToFinish, long bytesRemaining, long totalBytes) {
        _setStatus(message, count, timeIsApproximate, estimatedTimeToFinish, bytesRemaining, totalBytes);
    }

    protected void _setStatus(String message, long count, boolean timeIsApproximate, long estimatedTimeToFinish, long bytesRemaining, long totalBytes) {
        if (wrapped instanceof RetrieveCallback) {
            ((RetrieveCallback) wrapped).setStatus(message, count, timeIsApproximate, estimatedTimeToFinish, bytesRemaining, totalBytes);
        }
    }

    public void setFinalStatus(String message, boolean success) {
        if (wrapped instanceof RetrieveCallback) {
            ((RetrieveCallback) wrapped).setFinalStatus(message, success);
        }
    }

    public void issueWarning(String warning, String title) {
        if (wrapped instanceof RetrieveCallback) {
            ((RetrieveCallback) wrapped).issueWarning(warning, title);
        }
    }

    protected void _setProgress(double fractionCompleted) {
        if (wrapped != null) wrapped.setProgress(fractionCompleted);
    }

    protected void _setIndeterminateProgress() {
        if (wrapped != null) wrapped.setIndeterminateProgress();
    }

    protected void _setMessage(String message) {
        if (wrapped != null) wrapped.setMessage(message);
    }

    public boolean isCanceled() {
        return _isCanceled();
    }

    protected boolean _isCanceled() {
        return wrapped != null && wrapped.isCanceled();
    }
}
