package com.nordedex.core.documents;

import com.nordedex.geneious.common.privateapi.SequenceSelectionTransfer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.iseek.application.StartedServices;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/** Documents on the clipboard or dragged: the flavors offered, losing the clipboard, moving. */
public class DocumentListTransferableTest {

    @BeforeClass
    public static void startServices() throws Exception {
        StartedServices.start();
    }

    private static AnnotatedPluginDocument sequence(String name) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", "ACGTTGCA", new Date()));
    }

    /** Every flavor offered for several documents with a sequence selection can be read. */
    @Test
    public void everyFlavorOfferedForSeveralDocumentsWithASelectionCanBeRead() throws Exception {
        AnnotatedPluginDocument a = sequence("a");
        DocumentListTransferable transferable = new DocumentListTransferable(Arrays.asList(a, sequence("b")), "", null,
                new SequenceSelectionTransfer.DocumentSelection(a.getURN(), new SequenceSelection()));
        for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
            assertNotNull(flavor.toString(), transferable.getTransferData(flavor));
        }
    }

    /** A transferable holding no documents loses the clipboard without an error. */
    @Test
    public void anEmptyTransferableLosesTheClipboardQuietly() {
        new DocumentListTransferable(new ArrayList<AnnotatedPluginDocument>(), "", null).lostOwnership(null, null);
    }
}
