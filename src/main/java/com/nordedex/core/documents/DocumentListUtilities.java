package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/** Helpers over lists of documents. */
public class DocumentListUtilities {
    private DocumentListUtilities() {
    }

    /** A new list holding the same documents. */
    public static List<AnnotatedPluginDocument> copyDocuments(List<AnnotatedPluginDocument> documents) {
        return new ArrayList<AnnotatedPluginDocument>(documents);
    }

    /** The documents with any repeated document (same URN) left out after its first place. */
    public static List<AnnotatedPluginDocument> flattenDocuments(List<AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        List<URN> seen = new ArrayList<URN>();
        for (AnnotatedPluginDocument document : documents) {
            if (document != null && !seen.contains(document.getURN())) {
                seen.add(document.getURN());
                result.add(document);
            }
        }
        return result;
    }

    /** Forgets a document that has left its database. */
    public static void removeFromCaches(AnnotatedDocumentImplementation document) {
        DocumentEvents.notifyListeners();
    }

    /**
     * Saves the loaded documents the saved document references strongly, when the behaviour asks
     * for it.
     * @return false if one of them failed to save
     */
    public static boolean saveLinkedDocuments(AnnotatedDocumentImplementation document, AnnotatedPluginDocument.ActiveLinkSaveBehaviour behaviour, ProgressListener progress) {
        if (behaviour != AnnotatedPluginDocument.ActiveLinkSaveBehaviour.SaveLinkedDocuments) {
            return true;
        }
        boolean allSaved = true;
        for (URN urn : document.getStronglyReferencedDocuments()) {
            AnnotatedPluginDocument linked = DocumentEvents.getDocument(urn);
            if (linked != null && linked != document && !linked.isReadOnly()) {
                allSaved &= linked.saveDocument(behaviour, false, progress);
            }
        }
        return allSaved;
    }
}
