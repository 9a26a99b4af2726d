package com.nordedex.geneious.common.privateapi;

import com.nordedex.core.documents.DocumentListTransferable;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;

import javax.swing.Action;

import org.virion.jam.util.SimpleListener;

/**
 * Follows the system clipboard for pasting documents: listeners hear when its contents change, and the special
 * paste actions are enabled only while it holds copied documents.
 */
public final class LocalClipboard {
    private static final org.virion.jam.util.SimpleListenerManager listeners = new org.virion.jam.util.SimpleListenerManager();
    private static boolean following;

    private LocalClipboard() {
    }

    /**
     * @return the system clipboard, or null when there is none (headless)
     */
    private static Clipboard getClipboard() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (IllegalStateException | SecurityException e) {
            return null;
        }
    }

    /**
     * @return whether the clipboard holds documents copied from this program
     */
    public static boolean hasDocuments() {
        Clipboard clipboard = getClipboard();
        if (clipboard == null) {
            return false;
        }
        try {
            return clipboard.isDataFlavorAvailable(DocumentListTransferable.annotatedDocumentFlavor);
        } catch (IllegalStateException e) {
            return false; // clipboard busy
        }
    }

    public static void updatePasteActions(Action pasteWithoutAnnotations, Action pasteReverseComplement) {
        boolean enabled = hasDocuments();
        pasteWithoutAnnotations.setEnabled(enabled);
        pasteReverseComplement.setEnabled(enabled);
    }

    public static synchronized void addClipboardListener(SimpleListener listener) {
        listeners.add(listener);
        if (!following) {
            Clipboard clipboard = getClipboard();
            if (clipboard != null) {
                clipboard.addFlavorListener(new FlavorListener() {
                    public void flavorsChanged(FlavorEvent e) {
                        listeners.fire();
                    }
                });
                following = true;
            }
        }
    }
}
