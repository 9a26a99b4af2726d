package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Guards documents while the program works on them: a locked document is not saved, and a thread that has been
 * denied document access can't load documents.
 */
public final class PrivateDocumentGuard {
    private static final Set<AnnotatedPluginDocument> locked = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AnnotatedPluginDocument, Boolean>()));
    private static final ThreadLocal<Boolean> accessDenied = new ThreadLocal<Boolean>();

    private PrivateDocumentGuard() {
    }

    public static void lock(AnnotatedPluginDocument document) {
        locked.add(document);
    }

    public static void unlock(AnnotatedPluginDocument document) {
        locked.remove(document);
    }

    public static boolean isLocked(AnnotatedPluginDocument document) {
        return locked.contains(document);
    }

    /**
     * @throws IllegalStateException when loading documents is denied on this thread
     */
    public static void checkAccess() {
        if (Boolean.TRUE.equals(accessDenied.get())) {
            throw new IllegalStateException("Documents can't be loaded on thread " + Thread.currentThread().getName());
        }
    }
}
