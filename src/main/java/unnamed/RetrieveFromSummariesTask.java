/*
 * Retrieves documents through the inherited database service for the imported inputs and the given
 * URNs, collects them with a DocumentCollectingCallback, and passes them to the inherited search
 * step. Because it needs no options, it runs as a ProgressTask. Failures are written to the
 * exception file when one is set; otherwise they are rethrown as unchecked exceptions.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RetrieveFromSummariesTask extends BlastSearchBase implements ProgressTask {
    /**
     * Passed to the service's retrieve call together with the input documents.
     */
    private final URN[] urns;

    public RetrieveFromSummariesTask(String program, ImportResults documents, OutputFiles outputFiles, URN[] urns) {
        super(program, documents, outputFiles);
        this.urns = urns;
    }

    @Override
    public void run(ProgressListener progressListener) {
        // The 0.8-weighted subtask covers retrieval; search reports to the second subtask of
        // subProgress.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 0.8, 0.1);
        subProgress.beginSubtask("Performing retrieval");
        // Created outside the try block, so a failure in this setup is not routed to the exception
        // file.
        DocumentCollectingCallback returnDocumentCallback = new DocumentCollectingCallback(subProgress);
        try {
            List<AnnotatedPluginDocument> documents = inputs.documents;
            // The inputs are passed as an array, and the service delivers its results into the
            // callback.
            service.retrieve(documents.toArray(new AnnotatedPluginDocument[documents.size()]), returnDocumentCallback, urns);
            subProgress.beginSubtask();
            search(returnDocumentCallback, subProgress);
        } catch(Exception e) {
            if(TestGeneious.isRunningTest()) {
                e.printStackTrace();
            }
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
