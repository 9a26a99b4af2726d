/*
 * Builds a RetrieveFromSummariesTask from a request. The BLAST program name is taken from the
 * request, the imported documents pass through, and the output files are created from the
 * request's paths.
 */
package unnamed;

import com.nordedex.geneious.cli.jto.CliRetrieveFromSummariesRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class RetrieveFromSummariesRequestHandler extends RequestHandler<CliRetrieveFromSummariesRequest, RetrieveFromSummariesTask> {

    public RetrieveFromSummariesRequestHandler() {
        super(CliRetrieveFromSummariesRequest.class, RetrieveFromSummariesTask.class);
    }

    @Override
    public RetrieveFromSummariesTask createTask(CliRetrieveFromSummariesRequest request, @Nullable ImportResults documents, @Nullable List<File> sequenceSelectionFiles) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException {
        // The URN array passed here is always empty, and the sequenceSelectionFiles argument is
        // not used.
        return new RetrieveFromSummariesTask(request.getBlastProgram(), documents, createOutputFiles(request), new URN[0]);
    }
}
