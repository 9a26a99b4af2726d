/*
 * Writes FASTA text to a temporary file, imports it through a collecting callback and checks the
 * documents the importer hands back. The tests cover three things: auto-detection of FASTA
 * content, whether records come back as nucleotide or protein, and how the Alignment import type
 * builds one alignment or fails. importFile ties these together. The TemporaryFolder rule supplies
 * each test with fresh files, and Collector keeps the plain documents in the order the importer
 * reports them.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The FASTA reader's rules: content detection, alphabet, and the import types.
 */
public class FastaImporterTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files made by
     * importFile never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Accepts only plain PluginDocuments, so a test fails loudly if the importer ever goes through
     * the annotated-document path.
     */
    private static class Collector extends DocumentFileImporter.ImportCallback {
        final List<PluginDocument> documents = new ArrayList<PluginDocument>();

        /**
         * Keeps documents in arrival order and returns null, since the tests only read the list.
         */
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            documents.add(document);
            return null;
        }

        /**
         * Throws rather than ignoring the document, so an import that reports annotated documents
         * cannot pass by leaving the list empty.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Encodes the text as UTF-8 and passes null as the importer's first constructor argument. The
     * result is whatever documents the importer added, in order.
     */
    private List<PluginDocument> importFile(String text, ImportUtilities.ImportDocumentType type) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Collector collector = new Collector();
        new FastaImporter(null, type).importDocuments(file, collector, ProgressListener.EMPTY);
        return collector.documents;
    }

    @Test
    public void contentDetection() {
        FastaImporter importer = new FastaImporter();
        // Blank lines and spaces before '>' still count as FASTA. A leading ';' comment line gives
        // only MAYBE, and text starting with LOCUS is rejected.
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, importer.tentativeAutoDetect(null, "\n  >seq\nACGT"));
        assertEquals(DocumentFileImporter.AutoDetectStatus.MAYBE, importer.tentativeAutoDetect(null, ";comment\n>seq"));
        assertEquals(DocumentFileImporter.AutoDetectStatus.REJECT_FILE, importer.tentativeAutoDetect(null, "LOCUS  x"));
    }

    @Test
    public void alphabetFollowsTheResidues() throws Exception {
        // N and gaps don't count; 9 of 10 others are nucleotides
        List<PluginDocument> nucleotides = importFile(">a\nACGTACGTANNN--\n>b\nE\n", ImportUtilities.ImportDocumentType.Sequences);
        assertEquals(SequenceDocument.Alphabet.NUCLEOTIDE, ((SequenceDocument) nucleotides.get(0)).getAlphabet());
        // Counted the same way as the first file, this file has 9 nucleotide letters among 11
        // residues (ACGTACGTA plus EE), and its second record must come back as protein.
        List<PluginDocument> proteins = importFile(">a\nACGTACGTA\n>b\nEE\n", ImportUtilities.ImportDocumentType.Sequences);
        assertEquals(SequenceDocument.Alphabet.PROTEIN, ((SequenceDocument) proteins.get(1)).getAlphabet());
    }

    @Test
    public void alignmentTypeGivesOneAlignmentOfEqualLengthRecords() throws Exception {
        // AC-T and ACGT are both 4 characters once the gap counts, so they form exactly one
        // alignment document holding both sequences.
        List<PluginDocument> documents = importFile(">a\nAC-T\n>b\nACGT\n", ImportUtilities.ImportDocumentType.Alignment);
        assertEquals(1, documents.size());
        assertEquals(2, ((SequenceAlignmentDocument) documents.get(0)).getSequences().size());
        try {
            // Lengths 3 and 4 must throw DocumentImportException mentioning "same length"; fail()
            // is reached only if the import returns normally.
            importFile(">a\nACT\n>b\nACGT\n", ImportUtilities.ImportDocumentType.Alignment);
            fail("records of different lengths are no alignment");
        } catch (DocumentImportException e) {
            assertTrue(e.getMessage().contains("same length"));
        }
    }
}
