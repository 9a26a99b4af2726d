/*
 * Builds a BlastSearchTask from a BLAST request. The program name comes from the request, the
 * imported documents pass through unchanged, and the sequence selection is read from the file path
 * that the request names.
 */
package unnamed;

import com.nordedex.geneious.cli.jto.CliBlastSearchRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class BlastSearchRequestHandler extends RequestHandler<CliBlastSearchRequest, BlastSearchTask> {

    public BlastSearchRequestHandler() {
        super(CliBlastSearchRequest.class, BlastSearchTask.class);
    }

    @Override
    public BlastSearchTask createTask(CliBlastSearchRequest request, @Nullable ImportResults documents,@Nullable List<File> sequenceSelectionFiles) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException {
        // The selection path is taken from the request, and the sequenceSelectionFiles argument is
        // not consulted. When no path is given, readSequenceSelection receives a null File rather
        // than a File built from null.
        String sequenceSelectionFile = request.getSequenceSelectionFile();

        return new BlastSearchTask(request.getBlastProgram(), documents, GeneiousCli.readSequenceSelection(sequenceSelectionFile == null ? null : new File(sequenceSelectionFile)), createOutputFiles(request));
    }
}
