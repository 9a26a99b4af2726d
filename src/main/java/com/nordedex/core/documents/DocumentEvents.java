package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The documents currently in memory, by URN, so that a URN lookup finds the same instance the
 * rest of the program holds. Entries go when the document is no longer referenced.
 */
public class DocumentEvents {
    private static final Map<URN, WeakReference<AnnotatedPluginDocument>> documents = new HashMap<URN, WeakReference<AnnotatedPluginDocument>>();
    private static boolean shutDown = false;

    private DocumentEvents() {
    }

    /** Records the document (again) under its current URN. */
    public static void documentUpdated(AnnotatedPluginDocument document) {
        URN urn;
        try {
            urn = document.getURN();
        } catch (IllegalStateException e) {
            return;
        }
        synchronized (documents) {
            if (!shutDown && urn != null) {
                documents.put(urn, new WeakReference<AnnotatedPluginDocument>(document));
            }
        }
    }

    /** @return the in-memory document with this URN, or null */
    public static AnnotatedPluginDocument getDocument(URN urn) {
        synchronized (documents) {
            WeakReference<AnnotatedPluginDocument> reference = documents.get(urn);
            AnnotatedPluginDocument document = reference == null ? null : reference.get();
            if (reference != null && document == null) {
                documents.remove(urn);
            }
            return document;
        }
    }

    /** Drops the entries of documents that have been collected. */
    public static void notifyListeners() {
        synchronized (documents) {
            for (Iterator<WeakReference<AnnotatedPluginDocument>> it = documents.values().iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
        }
    }

    public static void shutdown() {
        synchronized (documents) {
            shutDown = true;
            documents.clear();
        }
    }
}
