package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListTransferable;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import javax.swing.*;
import java.awt.*;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The special pastes of documents copied to the clipboard: without their annotations, or (for
 * nucleotide sequences) reverse complemented. The new documents are pasted through the transfer
 * handler into the component (a document table or the service tree), like a plain paste.
 */
public class PasteAction {

    /** The suffix added to the name of a reverse-complemented sequence. */
    public static final String REVERSED_SUFFIX = " (reversed)";

    private PasteAction() {
    }

    /** The documents on the clipboard, or null when it holds none. */
    static List<AnnotatedPluginDocument> getClipboardDocuments() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            Transferable contents = clipboard.getContents(null);
            if (contents == null || !contents.isDataFlavorSupported(DocumentListTransferable.annotatedDocumentFlavor)) {
                return null;
            }
            DocumentListTransferable transferable = (DocumentListTransferable) contents.getTransferData(DocumentListTransferable.annotatedDocumentFlavor);
            return transferable.getDocuments();
        } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
            return null;
        }
    }

    /** Turns a document into the one to paste; returns the document itself to paste it unchanged. */
    interface Transformer {
        PluginDocument transform(PluginDocument document);
    }

    static void paste(DocumentTransferHandler handler, JComponent component, String title, Transformer transformer) {
        List<AnnotatedPluginDocument> documents = getClipboardDocuments();
        if (documents == null || documents.isEmpty()) {
            return;
        }
        List<AnnotatedPluginDocument> transformed = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocumentOrNull();
            if (pluginDocument == null) {
                Dialogs.showMessageDialog("Could not load " + document.getName() + " to paste it.", title, component, Dialogs.DialogIcon.WARNING);
                return;
            }
            PluginDocument result = transformer.transform(pluginDocument);
            transformed.add(result == pluginDocument ? document : DocumentUtilities.createAnnotatedPluginDocument(result));
        }
        handler.importData(component, new DocumentListTransferable(transformed, title, component));
    }

    /** The sequence without its annotations; other documents unchanged. */
    static PluginDocument withoutAnnotations(PluginDocument document) {
        if (document instanceof NucleotideSequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            return new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getSequenceString(), sequence.getCreationDate());
        }
        if (document instanceof AminoAcidSequenceDocument) {
            SequenceDocument sequence = (SequenceDocument) document;
            return new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), sequence.getSequenceString(), sequence.getCreationDate());
        }
        return document;
    }

    /**
     * A nucleotide sequence reverse complemented (IUPAC codes, case and gaps kept), named with
     * " (reversed)" added, or with it removed when it was there; other documents unchanged.
     */
    static PluginDocument reverseComplemented(PluginDocument document) {
        if (!(document instanceof NucleotideSequenceDocument)) {
            return document;
        }
        SequenceDocument sequence = (SequenceDocument) document;
        String name = sequence.getName();
        name = name.endsWith(REVERSED_SUFFIX) ? name.substring(0, name.length() - REVERSED_SUFFIX.length()) : name + REVERSED_SUFFIX;
        return new DefaultNucleotideSequence(name, sequence.getDescription(), reverseComplement(sequence.getSequenceString()), sequence.getCreationDate());
    }

    private static final String BASES = "ACGTUMRWSYKVHDBNacgtumrwsykvhdbn-";
    private static final String COMPLEMENTS = "TGCAAKYWSRMBDHVNtgcaakywsrmbdhvn-";

    /** The reverse complement of a nucleotide sequence; characters that are not IUPAC codes stay as they are. */
    static String reverseComplement(String sequence) {
        StringBuilder result = new StringBuilder(sequence.length());
        for (int i = sequence.length() - 1; i >= 0; i--) {
            char c = sequence.charAt(i);
            int index = BASES.indexOf(c);
            result.append(index < 0 ? c : COMPLEMENTS.charAt(index));
        }
        return result.toString();
    }

    /** Pastes the clipboard documents with their annotations removed. */
    public static class PasteWithoutAnnotationsAction extends AbstractAction {
        private final DocumentTransferHandler handler;
        private final JComponent component;

        public PasteWithoutAnnotationsAction(DocumentTransferHandler handler, JComponent component, Action pasteAction) {
            super("Paste without annotations");
            this.handler = handler;
            this.component = component;
            Object accelerator = pasteAction == null ? null : pasteAction.getValue(ACCELERATOR_KEY);
            if (accelerator instanceof KeyStroke) {
                KeyStroke paste = (KeyStroke) accelerator;
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(paste.getKeyCode(), paste.getModifiers() | java.awt.event.InputEvent.SHIFT_DOWN_MASK));
            }
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            paste(handler, component, "Paste without annotations", PasteAction::withoutAnnotations);
        }
    }

    /** Pastes the clipboard documents with nucleotide sequences reverse complemented. */
    public static class PasteReverseComplementAction extends AbstractAction {
        private final DocumentTransferHandler handler;
        private final JComponent component;

        public PasteReverseComplementAction(DocumentTransferHandler handler, JComponent component) {
            super("Paste reverse complement");
            this.handler = handler;
            this.component = component;
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            paste(handler, component, "Paste reverse complement", PasteAction::reverseComplemented);
        }
    }
}
