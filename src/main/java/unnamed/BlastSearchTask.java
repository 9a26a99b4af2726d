/*
 * Runs a sequence search through the database service inherited from BlastSearchBase and hands the
 * hits to the inherited search step. Options come from that service for the task's program name
 * and can be reloaded from an options file before run uses them. Hits arrive through a
 * DocumentCollectingCallback, which stores a copy of each in the writable database before search
 * processes the collection. Failures are written to the exception file when one is set; otherwise
 * they propagate as unchecked exceptions.
 */
package unnamed;

import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

import com.nordedex.geneious.common.ProductInfo;

public class BlastSearchTask extends BlastSearchBase implements ConfigurableTask{
    /**
     * When this is null, the selection is built from the input documents alone.
     */
    @Nullable private final SequenceSelection sequenceSelection;

    public BlastSearchTask(String program, ImportResults documents, @Nullable SequenceSelection selection, OutputFiles outputFiles) {
        super(program, documents, outputFiles);
        sequenceSelection = selection;
    }

    @Override
    public Options getOptions() {
        return service.getSequenceSearchOptions(name);
    }

    @Override
    public void restoreOptions(Options options, File optionsFile) throws DocumentOperationException, JDOMException, IOException {
        // Loads values saved under this program name into the given options, tagged with the
        // running product version.
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(optionsFile, options, name, ProductInfo.getVersion());
    }

    @Override
    public void run(Options options, ProgressListener progressListener) {
        try {
            // The weights 0.8 and 0.1 split progress between the two subtasks begun below:
            // retrieval first, then the search step.
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 0.8, 0.1);
            subProgress.beginSubtask("Performing retrieval");
            DocumentCollectingCallback returnDocumentCallback = new DocumentCollectingCallback(subProgress);


            List<AnnotatedPluginDocument> documents = inputs.documents;
            // With a selection, the given intervals are combined with the input documents.
            SequenceSelectionWithDocuments selection = sequenceSelection == null ? new SequenceSelectionWithDocuments(documents) : new SequenceSelectionWithDocuments(documents, sequenceSelection);
            SequenceSearchDatabaseService.SequenceSearchInput searchInput = new SequenceSearchDatabaseService.SequenceSearchInput(selection, name, options, returnDocumentCallback);
            // The service delivers hits into returnDocumentCallback, and that callback is handed
            // to search once this call returns.
            service.sequenceSearch(searchInput);
            subProgress.beginSubtask();

            search(returnDocumentCallback, subProgress);
            subProgress.setComplete();


        } catch(Exception e) {
            if(TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
            // queryOptions is inherited, and its exceptionFile decides whether the failure is
            // recorded to a file or rethrown.
            File exceptionOutputFile = queryOptions.exceptionFile;
            if(exceptionOutputFile != null) {
                GeneiousCli.writeExceptionFile(exceptionOutputFile, e);
            }
            else {
                // Checked exceptions are wrapped because run declares none.
                throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
            }
        }
    }

}
