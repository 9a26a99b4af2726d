/*
 * Extends the import pair with documents grouped under string keys, kept alongside the flat
 * document list. The handlers in this package read only the inherited fields.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ImportResult;

import java.util.List;
import java.util.Map;

public class MappedImportResults extends ImportResults {
    public final Map<String, List<AnnotatedPluginDocument>> documentGroups;

    public MappedImportResults(List<AnnotatedPluginDocument> documents, ImportResult context, Map<String, List<AnnotatedPluginDocument>> documentGroups) {
        super(documents, context);
        this.documentGroups = documentGroups;
    }
}
