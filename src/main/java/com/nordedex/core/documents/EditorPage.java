package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The base of a live document list shown in the document table: it is filled in the background
 * (populate), can be interrupted, carries the per-document search-result values and their
 * columns (setPropertyFields), and reports its state.
 */
public abstract class EditorPage extends RetrievableDocumentList implements LiveDocumentList, SearchResults, LocalFolderDocumentList {
    private volatile boolean interruptRequested = false;
    private volatile ListStatus.Status listStatus = ListStatus.Status.UNPOPULATED;
    private final SimpleListenerManager propertyFieldsListeners = new SimpleListenerManager();

    public void interrupt() {
        interruptRequested = true;
    }

    public boolean isInterruptRequested() {
        return interruptRequested;
    }

    public void cancel() {
        interrupt();
    }

    public ListStatus.Status getStatus() {
        return listStatus;
    }

    /** Sets the state; a finished or interrupted list tells its completion listeners. */
    public void setStatus(ListStatus.Status status) {
        listStatus = status;
        if (status == ListStatus.Status.POPULATED || status == ListStatus.Status.INTERRUPTED) {
            completionListeners.fire();
        }
    }

    /** Adds a retrieved document with its search-result values. */
    protected void addDocumentToList(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        addDocumentWithProperties(document, searchResultProperties);
    }

    /** Sets the columns of the search-result values and the main (name) column. */
    public void setPropertyFields(List<DocumentField> fields, DocumentField mainField) {
        addDisplayableField(fields, mainField);
        propertyFieldsListeners.fire();
    }

    public List<DocumentField> getSearchResultFields() {
        return getDisplayableFields();
    }

    public DocumentField getDefaultSortingField() {
        return getNameField();
    }

    public void addPropertyFieldsListener(SimpleListener listener) {
        propertyFieldsListeners.add(listener);
    }

    public void removePropertyFieldsListener(SimpleListener listener) {
        propertyFieldsListeners.remove(listener);
    }

    public abstract boolean canMoveTo(WritableDatabaseService folder);

    public boolean canMoveWithin(WritableDatabaseService folder) {
        return canMoveTo(folder);
    }

    public abstract void moveDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService folder, ProgressListener progress) throws DatabaseServiceException;
}
