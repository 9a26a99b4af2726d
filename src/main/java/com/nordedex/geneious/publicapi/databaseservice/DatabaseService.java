package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jebl.util.ProgressListener;

/**
 * A service that holds documents which can be found with a {@link Query}.
 */
public abstract class DatabaseService extends GeneiousService {

    /** The kinds of sequence a sequence search can start from. */
    public enum SequenceSearchQueryType {
        NUCLEOTIDE, PROTEIN, NUCLEOTIDE_ALIGNMENT, PROTEIN_ALIGNMENT
    }

    private final List<Object> databaseServiceListeners = new CopyOnWriteArrayList<Object>();

    /**
     * Finds the documents matching <code>query</code> and hands each one to <code>callback</code>,
     * skipping the documents in <code>urnsToNotRetrieve</code> (may be null).
     */
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException;

    public void retrieve(Query query, RetrieveCallback callback) throws DatabaseServiceException {
        retrieve(query, callback, null);
    }

    /**
     * @return the documents matching the query
     */
    public List<AnnotatedPluginDocument> retrieve(Query query, ProgressListener progressListener) throws DatabaseServiceException {
        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        retrieve(query, new RetrieveCallback(progressListener) {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                throw new IllegalStateException("Database services must return annotated documents here");
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                results.add(document);
            }
        }, null);
        return results;
    }

    /**
     * @return the documents whose fields match <code>searchText</code>; all documents when it is empty
     * @throws IllegalStateException if the service cannot be searched
     */
    public List<AnnotatedPluginDocument> retrieve(String searchText) {
        try {
            return retrieve(Query.Factory.createQuery(searchText), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the full documents for summaries this service returned earlier. A service without
     * separate summaries returns the summaries themselves.
     */
    public void retrieve(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        Set<URN> skip = urnsToNotRetrieve == null ? new HashSet<URN>() : new HashSet<URN>(Arrays.asList(urnsToNotRetrieve));
        for (AnnotatedPluginDocument summary : summaryDocuments) {
            if (callback.isCanceled()) return;
            if (!skip.contains(summary.getURN())) {
                callback.add(summary, null);
            }
        }
    }

    /**
     * @return the index in <code>summaryDocuments</code> of the summary <code>doc</code> was retrieved for, or -1
     */
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] summaryDocuments) {
        for (int i = 0; i < summaryDocuments.length; i++) {
            if (summaryDocuments[i].getURN().equals(doc.getURN())) return i;
        }
        return -1;
    }

    /**
     * @return the service's place in the service tree, as shown to the user
     */
    public String getFullPath() {
        return getName();
    }

    /**
     * @return true if a browse query lists the service's documents
     */
    public boolean isBrowsable() {
        return true;
    }

    /**
     * @return the fields a query can search, or null if only free text is supported
     */
    public QueryField[] getSearchFields() {
        return null;
    }

    /**
     * @param advanced true for the options of the advanced search
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advanced) {
        return new ExtendedSearchOption[0];
    }

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        databaseServiceListeners.add(listener);
    }

    /**
     * Registers a listener that is dropped once nothing else refers to it.
     */
    public void addWeakDatabaseServiceListener(DatabaseServiceListener listener) {
        databaseServiceListeners.add(new WeakReference<DatabaseServiceListener>(listener));
    }

    /**
     * @return the listeners still registered, strong and weak
     */
    protected List<DatabaseServiceListener> getDatabaseServiceListeners() {
        List<DatabaseServiceListener> result = new ArrayList<DatabaseServiceListener>();
        for (Object o : databaseServiceListeners) {
            if (o instanceof WeakReference) {
                DatabaseServiceListener l = (DatabaseServiceListener) ((WeakReference) o).get();
                if (l == null) {
                    databaseServiceListeners.remove(o);
                } else {
                    result.add(l);
                }
            } else {
                result.add((DatabaseServiceListener) o);
            }
        }
        return result;
    }

    protected void fireBrowsableContentsChanged() {
        for (DatabaseServiceListener l : getDatabaseServiceListeners()) l.browsableContentsChanged();
    }

    protected void fireActionsChanged() {
        for (DatabaseServiceListener l : getDatabaseServiceListeners()) l.actionsChanged();
    }

    protected void fireDocumentCopyAboutToBeAdded(AnnotatedPluginDocument doc) {
        for (DatabaseServiceListener l : getDatabaseServiceListeners()) l.documentCopyAboutToBeAdded(doc);
    }

    protected void fireDocumentMoved(AnnotatedPluginDocument doc, DatabaseService origin) {
        for (DatabaseServiceListener l : getDatabaseServiceListeners()) l.documentMoved(doc, origin);
    }
}
