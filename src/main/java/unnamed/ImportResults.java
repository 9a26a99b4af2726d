/*
 * Pairs imported documents with the ImportResult context they came from. Both are stored as given,
 * without copying, and exposed as public final fields.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ImportResult;

import java.util.List;

public class ImportResults {
    public final List<AnnotatedPluginDocument> documents;
    public final ImportResult context;

    public ImportResults(List<AnnotatedPluginDocument> documents, ImportResult context) {
        this.documents = documents;
        this.context = context;
    }
}
