/*
 * Checks a document transferable in three ways. Every flavor it offers for two sequences plus a
 * sequence selection yields data. An empty one gives up the clipboard without throwing. A move
 * onto a folder that already holds a same-named document, answered with "Keep Both", empties the
 * source list. Services are started once for the class because the last test uses the local
 * database.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.privateapi.SequenceSelectionTransfer;
import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.StartedServices;

import java.awt.Dialog;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Documents on the clipboard or dragged: the flavors offered, losing the clipboard, moving. */
public class DocumentListTransferableTest {

    @BeforeClass
    public static void startServices() throws Exception {
        StartedServices.start();
    }

    /**
     * An eight-residue nucleotide sequence with an empty description, wrapped as an annotated
     * document.
     */
    private static AnnotatedPluginDocument sequence(String name) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", "ACGTTGCA", new Date()));
    }

    /** Every flavor offered for several documents with a sequence selection can be read. */
    @Test
    public void everyFlavorOfferedForSeveralDocumentsWithASelectionCanBeRead() throws Exception {
        AnnotatedPluginDocument a = sequence("a");
        // The selection refers to document a by its URN, so it matches one of the listed
        // documents.
        DocumentListTransferable transferable = new DocumentListTransferable(Arrays.asList(a, sequence("b")), "", null,
                new SequenceSelectionTransfer.DocumentSelection(a.getURN(), new SequenceSelection()));
        for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
            assertNotNull(flavor.toString(), transferable.getTransferData(flavor));
        }
    }

    /** A transferable holding no documents loses the clipboard without an error. */
    @Test
    public void anEmptyTransferableLosesTheClipboardQuietly() {
        // Null clipboard and contents are passed; the test passes as long as nothing is thrown.
        new DocumentListTransferable(new ArrayList<AnnotatedPluginDocument>(), "", null).lostOwnership(null, null);
    }

    /** A moved document kept beside a same-named one in the target is removed from its source. */
    @Test
    public void aMovedDocumentKeptBesideASameNamedOneLeavesItsSource() throws Exception {
        WritableDatabaseService local = ISeekServices.getLocalDatabaseService();
        // The folder names carry System.nanoTime so that repeated runs against the same local
        // database get fresh folders.
        WritableDatabaseService from = local.createChildFolder("From " + System.nanoTime());
        WritableDatabaseService to = local.createChildFolder("To " + System.nanoTime());
        AnnotatedPluginDocument moved = from.addDocumentCopy(sequence("clash"), ProgressListener.EMPTY);
        to.addDocumentCopy(sequence("clash"), ProgressListener.EMPTY);
        // The source list holds the copy stored in From; the transferable takes that list as its
        // source, along with a copy of its documents.
        DocumentList2 source = new DocumentList2(moved);
        DocumentListTransferable transferable = new DocumentListTransferable(source, new ArrayList<AnnotatedPluginDocument>(source), "", null);
        transferable.setMoving(true);
        CountDownLatch done = new CountDownLatch(1);
        // The listener counts the latch down when the copy finishes, and promptAndReplace makes
        // the name clash open the duplicates dialog.
        transferable.copyToWithListener(to, DocumentImporter.DuplicateNamePolicy.promptAndReplace, done::countDown);

        Dialog prompt = DialogCloser.awaitShowing("Duplicates found");
        assertNotNull(prompt);
        // The button is found by its "Keep Both" text and clicked on the event thread.
        SwingUtilities.invokeAndWait(() -> DialogCloser.find(prompt, JButton.class, button -> "Keep Both".equals(button.getText())).doClick());
        // Waits at most ten seconds for the copy to finish before checking that the moved document
        // left the source list.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(source.isEmpty());
    }
}
