/*
 * Resolves a document-operation request into a DocumentOperationTask. The operation is looked up
 * by the request's unique id, and the imported documents and their import context are passed
 * through. An optional sequence selection is read from the file named in the request.
 */
package unnamed;

import com.nordedex.geneious.cli.jto.CliDocumentOperationRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class DocumentOperationRequestHandler extends RequestHandler<CliDocumentOperationRequest, DocumentOperationTask> {

    public DocumentOperationRequestHandler() {
        super(CliDocumentOperationRequest.class, DocumentOperationTask.class);
    }

    @Override
    public DocumentOperationTask createTask(CliDocumentOperationRequest request, @Nullable ImportResults documents, @Nullable List<File> sequenceSelectionFiles) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException {
        // Unlike the other handlers, this one requires imports, because the task needs both the
        // document list and its import context.
        if (documents == null) {
            throw new IllegalArgumentException("Cannot supply null import results for CLI Document Operations");
        }
        String sequenceSelectionFile = request.getSequenceSelectionFile();
        // An unknown id yields null, which is turned into a DocumentOperationException that names
        // the id.
        DocumentOperation operation = OperationRegistry.getOperationById(request.getUniqueId());
        if (operation == null) throw new DocumentOperationException("Operation for " + request.getUniqueId() + " does not exist");
        // The sequenceSelectionFiles argument is unused; the selection path comes only from the
        // request.
        return new DocumentOperationTask(operation, documents.documents, documents.context, GeneiousCli.readSequenceSelection(sequenceSelectionFile == null ? null : new File(sequenceSelectionFile)), createOutputFiles(request));
    }

}
