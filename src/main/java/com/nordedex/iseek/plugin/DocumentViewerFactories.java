package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.doctable.ViewerLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The document viewer factories that can show a set of documents: the viewers built into the program
 * and those of the installed plugins.
 */
public class DocumentViewerFactories {

    /** Built-in viewers offered when their selection signatures match. */
    private static final List<DocumentViewerFactory> BUILT_IN = Arrays.<DocumentViewerFactory>asList(
            new DummyDocumentViewerFactory(), new DocumentFromFutureVersionViewerFactory(), new SummaryDocumentViewerFactory());

    /** Offered when every document has an external viewer; it matches no signature. */
    private static final DocumentViewerFactory EXTERNAL = new ExternalDocumentViewerFactory();

    /** Highest precedence first; INFO viewers (shown apart, in the info tabs) last. */
    private static final Comparator<DocumentViewerFactory> BY_PRECEDENCE = Comparator.comparingInt(
            f -> f.getPrecedence() == DocumentViewerFactory.ViewPrecedence.INFO ? Integer.MAX_VALUE : -f.getPrecedence().ordinal());

    /**
     * @param maximum the most factories wanted, or -1 for all
     * @return the factories that can show all of these documents, highest precedence first
     */
    public static List<DocumentViewerFactory> getFactories(List<AnnotatedPluginDocument> documents, int maximum) {
        List<DocumentViewerFactory> factories = new ArrayList<DocumentViewerFactory>();
        for (DocumentViewerFactory factory : BUILT_IN) {
            if (!documents.isEmpty() && DocumentSelectionSignature.matches(factory.getSelectionSignatures(), documents)) {
                factories.add(factory);
            }
        }
        factories.addAll(PluginUtilities.getDocumentViewerFactories(documents.toArray(new AnnotatedPluginDocument[0])));
        if (!documents.isEmpty() && documents.stream().allMatch(document -> ViewerLauncher.findViewer(document) != null)) {
            factories.add(EXTERNAL);
        }
        factories.sort(BY_PRECEDENCE);
        if (maximum >= 0 && factories.size() > maximum) {
            return new ArrayList<DocumentViewerFactory>(factories.subList(0, maximum));
        }
        return factories;
    }
}
