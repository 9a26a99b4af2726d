/*
 * Collects the documents delivered by a retrieval or search, storing each as a copy in the
 * writable database service along with its search metadata. A failed store does not stop delivery;
 * the exception is held and rethrown when the caller asks for the documents.
 */
package unnamed;

import com.nordedex.geneious.common.privateapi.DatabaseAccess;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

class DocumentCollectingCallback extends RetrieveCallback {
    /**
     * The service is fetched once, when the callback is constructed.
     */
    private WritableDatabaseService service = DatabaseAccess.getService();
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private DatabaseServiceException error;

    DocumentCollectingCallback(ProgressListener progressListener) {
        super(progressListener);
    }

    /**
     * Plain documents are wrapped as annotated documents and routed through the overload below, so
     * both paths store documents the same way.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchMetadata) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchMetadata);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchMetadata) {
        try {
            // The list holds the stored copy returned by the service, not the delivered document.
            documents.add(service.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, searchMetadata));
        } catch (DatabaseServiceException e) {
            // Only the latest failure is kept; any earlier one is overwritten.
            error = e;
            e.printStackTrace();
        }
    }

    /**
     * If any store failed, the held failure is thrown even when other documents were collected.
     * Otherwise the collecting list itself is returned.
     */
    List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
        if(error != null) {
            throw error;
        }
        return documents;
    }
}
