package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The document viewer factories that can show a set of documents, from the installed plugins.
 */
public class DocumentViewerFactories {

    /**
     * @param maximum the most factories wanted, or -1 for all
     * @return the factories that can show all of these documents
     */
    public static List<DocumentViewerFactory> getFactories(List<AnnotatedPluginDocument> documents, int maximum) {
        List<DocumentViewerFactory> factories = new ArrayList<DocumentViewerFactory>(
                PluginUtilities.getDocumentViewerFactories(documents.toArray(new AnnotatedPluginDocument[0])));
        if (maximum >= 0 && factories.size() > maximum) {
            return new ArrayList<DocumentViewerFactory>(factories.subList(0, maximum));
        }
        return factories;
    }
}
