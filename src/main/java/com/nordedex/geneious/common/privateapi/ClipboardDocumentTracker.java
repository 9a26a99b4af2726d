package com.nordedex.geneious.common.privateapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers which documents (by URN) were copied to the clipboard, until the clipboard is taken by something else.
 */
public final class ClipboardDocumentTracker {
    private static final Set<String> copied = Collections.synchronizedSet(new LinkedHashSet<String>());

    private ClipboardDocumentTracker() {
    }

    public static void documentsCopied(String[] urns) {
        synchronized (copied) {
            copied.clear();
            copied.addAll(Arrays.asList(urns));
        }
    }

    public static void clipboardOwnershipLost(String[] urns) {
        copied.removeAll(Arrays.asList(urns));
    }
}
