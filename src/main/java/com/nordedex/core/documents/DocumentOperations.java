package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Records documents that may be about to be deleted, so other parts can leave them alone. */
public class DocumentOperations {
    private static final Set<AnnotatedPluginDocument> possiblyDeleting = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<AnnotatedPluginDocument, Boolean>()));

    private DocumentOperations() {
    }

    public static void markDeleting(AnnotatedPluginDocument document, boolean deleting) {
        if (deleting) {
            possiblyDeleting.add(document);
        } else {
            possiblyDeleting.remove(document);
        }
    }
}
