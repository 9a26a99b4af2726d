/*
 * Runs one registered document operation over imported documents and writes its results to the
 * request's output file. The constructor prepares an operation input aimed at the writable
 * database service, and getOptions and restoreOptions build the operation's options from that
 * input. run performs the operation while a callback registered with OperationManagerListeners
 * gathers the result documents. The results are written by an exporter chosen from the output
 * file's extension, or by the general export support when no exporter matches. Failures are
 * written to the exception file when one is set; otherwise the process exits with status 1.
 */
package unnamed;

import com.nordedex.geneious.common.privateapi.DatabaseAccess;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.DocumentExportSupport;
import com.nordedex.iseek.application.ImportResult;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;
import com.nordedex.geneious.common.operations.OperationManagerListeners;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class DocumentOperationTask implements ConfigurableTask {
    private final DocumentOperation operation;
    /**
     * Null when no plugin owns the operation, in which case restoreOptions passes a null version.
     */
    private final @Nullable GeneiousPlugin plugin;
    /**
     * The import context is handed to the general export path when no exporter is chosen.
     */
    private final ImportResult operationContext;
    private final List<AnnotatedPluginDocument> documents;
    private final @Nullable SequenceSelection selection;
    /**
     * The constructor shown sets this to null, so run picks an exporter through findExporter.
     */
    private final @Nullable DocumentFileExporter overrideExporter;
    private final DocumentOperationInput operationInput;
    private final OutputFiles outputFiles;

    public DocumentOperationTask(DocumentOperation o, List<AnnotatedPluginDocument> documents, ImportResult context, @Nullable SequenceSelection selection, OutputFiles outputFiles) {
        overrideExporter = null;
        this.operation = o;
        plugin = PluginUtilities.getPluginForDocumentOperation(o);
        this.documents = documents;
        this.operationContext = context;
        this.selection = selection;
        WritableDatabaseService service = DatabaseAccess.getService();
        // Results of the operation are directed to the writable database service.
        operationInput = new DocumentOperationInput(documents).setResultsLocation(service);
        // The selection is applied only when one is given; otherwise the input carries none.
        if(this.selection != null) {
            operationInput.setSequenceSelection(selection);
        }
        this.outputFiles = outputFiles;
    }

    @Override
    public Options getOptions() throws DocumentOperationException {
        // Options are built from the prepared input, including its documents and any selection.
        return operation.getOptions(operationInput);
    }

    @Override
    public void restoreOptions(Options options, File optionsFile) throws DocumentOperationException, JDOMException, IOException {
        System.out.println("Restoring options from XML file...");
        // Saved values are matched under the operation's display name.
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, options, operation.getActionOptions().getName(), plugin != null ? plugin.getVersion() : null);
    }

    @Override
    public void run(Options options, ProgressListener progressListener) {
        try {
            // A licensed-only operation is refused without an active licence, as the window refuses it.
            if (operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException(operation.getActionOptions().getName() + " is restricted because you don't have an active license.");
            }
            // The 0.8 subtask covers performing the operation, and the 0.1 subtask covers
            // exporting the results.
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener,0.8, 0.1);

            OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(
                    DatabaseAccess.getService(), operation, documents, options, selection != null ? selection : new SequenceSelection(new SequenceSelection.SelectionInterval[0]), null);
            callback.setLinkDescendantOperationRecords(false);
            boolean successfullyPerformedOperation = false;
            try {
                // The callback is registered here and removed in the finally block, so it is never
                // left registered once run ends.
                OperationManagerListeners.addCallback(callback);
                subProgress.beginSubtask();
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), subProgress, options, selection, callback);
                // This flag is set only after performOperation returns normally. The finally block
                // relies on it to clear the operation record after any failure.
                successfullyPerformedOperation = true;
                // Passes whether progress was canceled.
                callback.clearOperationRecord(subProgress.isCanceled());
                subProgress.beginSubtask();
                List<AnnotatedPluginDocument> resultDocuments = callback.getResultDocuments();
                // With no results, nothing is written and the output file is left untouched.
                if (!resultDocuments.isEmpty()) {
                    File outputFile = outputFiles.outputFile;
                    DocumentFileExporter exporter = overrideExporter != null ? overrideExporter : findExporter(resultDocuments, outputFile);
                    if (exporter == null) {
                        DocumentExportSupport.exportDocuments(outputFile, resultDocuments, subProgress, operationContext);
                    } else {
                        // Exports the same result documents using options obtained from the
                        // exporter itself.
                        exporter.export(outputFile, callback.getResultDocuments().toArray(new AnnotatedPluginDocument[callback.getResultDocuments().size()]), subProgress, exporter.getOptions());
                    }
                }
                subProgress.setProgress(1);
            } finally {
                if(!successfullyPerformedOperation) {
                    // Reached when performOperation, or anything before it, threw; the record is
                    // cleared with true.
                    callback.clearOperationRecord(true);
                }
                OperationManagerListeners.removeCallback(callback);
            }
        } catch(DocumentOperationException.Canceled e) {
            // Do nothing
        } catch(Exception e) {
            // A cancellation is caught earlier and ends run silently, with no exception file and
            // no exit.
            File exceptionOutputFile = outputFiles.exceptionFile;
            if(exceptionOutputFile == null) {
                System.err.println(e.getMessage());
                // Without an exception file, the message goes to standard error and the JVM exits
                // with status 1, so no caller code runs after the failure.
                System.exit(1);
            } else {
                GeneiousCli.writeExceptionFile(exceptionOutputFile, e);
            }
        }
    }

    @Nullable
    private static DocumentFileExporter findExporter(List<AnnotatedPluginDocument> resultDocuments, File outputFile) {
        DocumentFileExporter exporter = null;

        // No exporter is auto-detected for .geneious output files
        if(!outputFile.getName().endsWith(".geneious")) {
            String extension = FileUtilities.getFileNameExtension(outputFile);
            if(extension.length() > 0) {
                // Exporters are compared by their default extension including a leading dot, so an
                // extension of gb is matched as .gb.
                String dotExtension = "." + extension;
                List<DocumentFileExporter> documentFileExporters = PluginUtilities.getDocumentFileExporters();
                // Every exporter is checked, and a later match replaces an earlier one, so the
                // last matching exporter in registry order wins.
                for (DocumentFileExporter documentFileExporter : documentFileExporters) {
                    // Both conditions must hold: the extension matches, and one of the exporter's
                    // selection signatures accepts the whole result list.
                    if (dotExtension.equals(documentFileExporter.getDefaultExtension()) && isExporterMatching(documentFileExporter, resultDocuments)) {
                        exporter = documentFileExporter;
                    }
                }
                if(exporter != null) {
                    String exporterDescription = exporter.getFileTypeDescription();
                    // The chosen format is reported on standard output.
                    System.out.println("Auto-detected output format to be " + exporter.getDefaultExtension() + (exporterDescription == null ? "" : ": " + exporterDescription));
                }
            }
        }
        // Null when the name ends in .geneious, has no extension, or matches no exporter.
        return exporter;
    }

    /**
     * Returns true as soon as any signature matches the full list, and false for an exporter with
     * no signatures.
     */
    private static boolean isExporterMatching(DocumentFileExporter exporter, List<AnnotatedPluginDocument> documents) {
        for (DocumentSelectionSignature signature : exporter.getSelectionSignatures()) {
            if(signature.matches(documents)) {
                return true;
            }
        }
        return false;
    }
}
