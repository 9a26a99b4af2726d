/*
 * Runs one document operation in two phases: first it builds the operation's options and shows the
 * options dialog inside a Runnable passed to ThreadUtilities.invokeNowOrWait, then, if that phase
 * reported success, it turns the confirmed options into an OperationManagerCallbackImplementation
 * and hands it to OperationRegistry.runOperation. The Runnable and the rest of execute share an
 * AtomicReference for the options and an AtomicBoolean for the outcome. Before the callback runs,
 * its XML form is checked by rebuilding a callback from it. Database and operation errors raised
 * after the dialog are passed to r.a with their message and do not escape execute.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jdom.Element;

public class OperationRunner {
    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> documents;
    private SequenceSelection selection;
    private WritableDatabaseService databaseService;
    private String dialogTitle;
    /**
     * Held weakly so the runner does not keep the parent component reachable; get() may therefore
     * return null by the time the dialog opens.
     */
    private final WeakReference<JComponent> parentComponentRef;

    public OperationRunner(DocumentOperation operation, List<AnnotatedPluginDocument> documents, SequenceSelection selection, WritableDatabaseService databaseService, String dialogTitle, WeakReference<JComponent> parentComponentRef) {
        this.operation = operation;
        this.documents = documents;
        this.selection = selection;
        this.databaseService = databaseService;
        this.dialogTitle = dialogTitle;
        this.parentComponentRef = parentComponentRef;

    }

    public void execute() {
        com.nordedex.geneious.common.privateapi.a.b();

        // The array form is what OperationRegistry.createOptions takes; the list itself is still
        // passed to the callback and the dialog.
        final AnnotatedPluginDocument[] documentArray = documents.toArray(new AnnotatedPluginDocument[documents.size()]);
        final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
        // Starts false, so if the Runnable throws an unchecked exception or the dialog is
        // cancelled, execute returns before anything runs.
        final AtomicBoolean success = new AtomicBoolean(false);

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            @SuppressWarnings({"unchecked"})
            public void run() {
                try {
                    Options options = OperationRegistry.createOptions(operation, documentArray, selection, databaseService);
                    optionsRef.set(options);
                    success.set(showOptionsDialog(options));
                } catch (DocumentOperationException e) {
                    r.a(e, true);
                    success.set(false);
                }
            }
        });

        if(!success.get()) {
            return;
        }
        Options options = optionsRef.get();

        try {
            // op is what the callback will run, while dop only supplies the id passed to a.c: it
            // is the operation picked inside CategoryOptions when the options are of that type,
            // otherwise the runner's own operation.
            DocumentOperation op = OperationRegistry.resolveOperation(options, operation);
            DocumentOperation dop = operation;
            if (options instanceof OperationCategoryManager.CategoryOptions) {
                dop = ((OperationCategoryManager.CategoryOptions)options).getSelectedOperation();
            }
            com.nordedex.geneious.common.operations.a.c(dop.getUniqueId());
            OperationLocationOptions opts = OperationRegistry.locationOf(options);
            GeneiousRemoteService srv = null;
            // With no location options srv stays null; when present, the selected location must be
            // a GeneiousRemoteService or the cast throws ClassCastException, which neither catch
            // clause handles.
            if (opts != null)
                srv = (GeneiousRemoteService) opts.getSelectedLocation();
            OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(databaseService, op, documents, OperationRegistry.unwrapOptions(options), selection, srv);
            // Operations whose id ends with that suffix skip the check. For the others the
            // callback is written to XML and rebuilt; the rebuilt object is thrown away, and only
            // an XMLSerializationException matters, which shows its message and stops the run
            // before anything is logged or started.
            if(!operation.getUniqueId().endsWith("GoldenGateOperation")) {  // make sure the callback survives an XML round trip
                Element element = callback.toXML();
                try {
                    new OperationManagerCallbackImplementation(element);
                } catch (XMLSerializationException e) {
                    Dialogs.showMessageDialog(e.getMessage());
                    return;
                }
            }
            OperationRegistry.logCallback("operationStarted=", callback);
            com.nordedex.geneious.common.privateapi.a.b();
            OperationRegistry.runOperation(callback);
            com.nordedex.geneious.common.privateapi.a.b();
        } catch (com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException e) {
            r.a("Geneious could not write to your database: " + e.getMessage(),e);
        } catch (DocumentOperationException e) {

            r.a(e.getMessage(),e);
        }
    }

    /**
     * Shows the options dialog for the operation.
     * @param options The options to show
     * @return whether to go ahead with the operation
     */
    protected boolean showOptionsDialog(Options options) {
        // Returns the dialog's answer, which execute stores as its success flag; protected so a
        // subclass can replace the dialog, for example to confirm without showing one.
        return PublicApiComponentsAccessor.showOptionsDialog(options, dialogTitle,
                operation, documents, selection, null, true, parentComponentRef.get());
    }
}
