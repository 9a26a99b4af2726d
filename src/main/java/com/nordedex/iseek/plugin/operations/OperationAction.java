/*
 * Launches a document operation from a Swing action. It may first ask the user to save pending
 * changes, then takes documents and selection from the subclass and has the user confirm the order
 * for order-dependent operations. It checks the documents against the operation's signatures and
 * then loads documents and runs an OperationRunner on a new low-priority thread. Subclasses supply
 * the documents, selection and save action, and may supply a destination.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.components.ConfirmationDialogs;
import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.core.documents.DocumentListUtilities;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.gui.SaveChangesPrompt;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import unnamed.DebugLog;

public abstract class OperationAction extends NordedexAction{
    private final GeneiousActionOptions actionOptions;
    private final DocumentOperation operation;
    /**
     * Held weakly so that this action does not keep the owning component alive.
     */
    private final WeakReference<JComponent> dialogOwner;

    public OperationAction(DocumentOperation operation, JComponent componentOwner){
        super(operation.getActionOptions());
        this.dialogOwner = new WeakReference(componentOwner);
        this.actionOptions = operation.getActionOptions();
        this.operation = operation;
    }

    public void actionDone(final ActionEvent event) {
        GeneiousAction saveAction = getSaveAction();

        if(saveAction != null){
            DocumentSelectionSignature[] signatures = operation.getSelectionSignatures();

            // The save prompt appears only for operations that take documents; declining it
            // cancels the whole action.
            if(signatures.length > 0 && !SaveChangesPrompt.confirm(saveAction, "To have these changes apply to the operation they must be saved.",
                    "Changes could not be saved. Do you want to continue and perform the operation without the changes?", null)){
                return;
            }
        }

        final Pair<List<AnnotatedPluginDocument>, SequenceSelection> documentsAndSelection = getDocumentsAndSelection();
        List<AnnotatedPluginDocument> selectedDocuments = documentsAndSelection.getItemA();

        if(operation.getSelectionSignatures().length == 0){
            selectedDocuments = Collections.emptyList();
        }
        String orderMessage = operation.getOrderDependentOperationMessage();

        // The user may reorder copies of the documents in the dialog; the flattened copies then
        // replace the selection.
        if (orderMessage != null) {
            List<AnnotatedPluginDocument> copies = DocumentListUtilities.copyDocuments(selectedDocuments);
            boolean ok = ConfirmationDialogs.confirm(orderMessage, copies);
            if (!ok) {
                return;
            }
            selectedDocuments = DocumentListUtilities.flattenDocuments(copies);
        }

        // copy the list before handing it to the worker thread
        final List<AnnotatedPluginDocument> selectedDocumentsCopy = new ArrayList<AnnotatedPluginDocument>(selectedDocuments);
        // A mismatch throws on the calling thread before any worker thread starts.
        if (!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), selectedDocumentsCopy)) {
            throw new IllegalStateException("Operation " + actionOptions.getName() + "/" + operation.getUniqueId() +
                    " somehow got invoked with a non-matching document set of " + selectedDocumentsCopy.size() + " documents");
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                performAction(selectedDocumentsCopy, documentsAndSelection.getItemB());
            }
        };
        Thread actionThread = new Thread(runnable, ".perform an operation on selected documents: " + operation.getActionOptions().getName());
        // Priority 3 is below the default priority of 5.
        actionThread.setPriority(3);
        actionThread.start();
    }

    /**
     * Loads the documents at most once, either before the options are shown or before the run. Any
     * load failure returns early. For document generators, an unresolved destination releases the
     * loader and stops. The loader is released after the runner executes.
     */
    private void performAction(final List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection){
        DocumentLoader loader = new DocumentLoader();
        if (operation.loadDocumentsBeforeShowingOptions()) {
            if(!loader.load(selectedDocuments, true, null, null)){
                return;
            }
        }

        EdtUtilities.waitForEdt();
        DebugLog.log("doing operation "+actionOptions.getName());

        if (operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions()) {
            if(!loader.load(selectedDocuments, false, null, null)){
                return;
            }
        }
        WritableDatabaseService destination = null;

        if (operation.isDocumentGenerator()) {
            destination = getDestination(selectedDocuments);
            if (destination == null) {
                destination = DocumentSaver.resolveDestination(false, null, null, null);
                if (destination == null) {
                    loader.release();
                    return;
                }
            }
        }
        OperationRunner operationRunner = new OperationRunner(operation, selectedDocuments, selection, destination, actionOptions.getName(), dialogOwner);
        operationRunner.execute();

        loader.release();
    }

    /**
     * Returning null here makes generators fall back to DocumentSaver to choose a destination.
     */
    public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> annotatedDocuments) {
        return null;
    }

    public abstract Pair<List<AnnotatedPluginDocument>,SequenceSelection> getDocumentsAndSelection();
    public abstract GeneiousAction getSaveAction();
}
