/*
 * Exports one long sequence and a two-row alignment to a temporary FASTA file. The first test
 * checks the first header and the line wrapping directly, then reads the file back with
 * FastaImporter and expects three records. A second test expects an IOException when the document
 * is a phylogeny rather than a sequence.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The FASTA a wrapper plugin's program gets as its input: sequences and the gapped rows of alignments, read back the
 * same by the importer.
 */
public class FastaExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void installDocumentModel() {
        // The document model is initialized once, before any annotated document is created.
        DocumentSupport.initialize();
    }

    private static DefaultNucleotideSequence sequence(String name, String description, String residues) {
        return new DefaultNucleotideSequence(name, description, residues, new Date());
    }

    @Test
    public void sequencesAndAlignmentRowsAreWrittenSoTheImporterReadsThemBack() throws Exception {
        StringBuilder longResidues = new StringBuilder();
        // 25 repeats of ACGT give 100 residues, so the line-length check below needs LINE_LENGTH
        // to be at most 100.
        for (int i = 0; i < 25; i++) longResidues.append("ACGT");
        // One sequence plus an alignment of two rows gives three records; the gap in r1 must
        // survive the round trip.
        AnnotatedPluginDocument[] documents = {
                DocumentUtilities.createAnnotatedPluginDocument(sequence("gene one", "a kinase", longResidues.toString())),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                        Arrays.asList(sequence("r1", "", "AC-GT"), sequence("r2", "", "ACCGT"))))};
        File file = folder.newFile("input.fasta");
        new FastaExporter().export(file, documents, ProgressListener.EMPTY, null);

        // Read as ISO-8859-1, one char per byte.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        // The space in the name becomes an underscore, and the description follows after one
        // space.
        assertEquals(">gene_one a kinase", lines.get(0));
        assertEquals("residues are wrapped", FastaExporter.LINE_LENGTH, lines.get(1).length());
        List<FastaImporter.Record> records = FastaImporter.read(file, ProgressListener.EMPTY);
        assertEquals(3, records.size());
        // The importer joins the wrapped lines back into the full 100 residues.
        assertEquals(longResidues.toString(), records.get(0).residues.toString());
        assertEquals("a kinase", records.get(0).description);
        assertEquals("AC-GT", records.get(1).residues.toString());
        assertEquals("r2", records.get(2).name);
    }

    @Test(expected = IOException.class)
    public void aDocumentThatIsNoSequenceIsRefused() throws Exception {
        AnnotatedPluginDocument notASequence = DocumentUtilities.createAnnotatedPluginDocument(
                new com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument());
        new FastaExporter().export(folder.newFile("x.fasta"), new AnnotatedPluginDocument[]{notASequence}, ProgressListener.EMPTY, null);
    }
}
