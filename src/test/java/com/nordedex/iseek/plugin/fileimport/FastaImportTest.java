/*
 * Imports FASTA and other files through FileImportManager, with one shared FastaImporter
 * registered for the whole class and removed after it. Files are written into a per-test temporary
 * folder. Some tests import straight to documents, while others import into a folder of a new
 * local database rooted in a temporary folder and then count what that folder holds. The cases
 * cover multi-record and multi-line files, protein detection, the .aa extension, a directory tree
 * holding a file no importer reads, choosing an importer by content, replacing an invalid residue
 * and gzip input.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.fileimportexport.geneious.GeneiousFileImporter;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.DocumentExportSupport;
import com.nordedex.iseek.application.ExportSettings;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Imports FASTA files through FileImportManager with the FASTA importer registered, as the
 * program does.
 */
public class FastaImportTest {
    /**
     * Static, so the instance unregistered after all tests is the same one registered before them.
     */
    private static final FastaImporter importer = new FastaImporter();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void registerImporter() {
        DocumentSupport.initialize();
        // The headless property is set before HeadlessOperationUtilities is told the program's
        // state and before any importer is registered.
        System.setProperty("java.awt.headless", "true");
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(new String[0]);
        FileImportManager.registerImporter(importer);
    }

    @AfterClass
    public static void unregisterImporter() {
        FileImportManager.unregisterImporter(importer);
    }

    private File write(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static SequenceDocument sequence(AnnotatedPluginDocument document) throws Exception {
        return (SequenceDocument) document.getDocument();
    }

    /**
     * Creates a new root local database in its own temporary folder and returns a named child
     * folder of it; the root is initialised with a listener that overrides nothing before the
     * child is made.
     */
    private WritableDatabaseService localFolder(String name) throws Exception {
        LocalDatabaseService root = LocalDatabaseService.createRoot(folder.newFolder());
        root.initializeService(new GeneiousServiceListener() {
        });
        return root.createChildFolder(name);
    }

    @Test
    public void threeNucleotideRecordsGiveThreeDocumentsInTheFolder() throws Exception {
        // seq1 spans two lines and has a description after a space, seq2 is followed by a blank
        // line and seq3 is lower case; each becomes its own document.
        File file = write("three.fasta", ">seq1 first one\nACGT\nACGT\n>seq2\nGGCC\n\n>seq3\nttaa\n");
        WritableDatabaseService destination = localFolder("Imports");
        List<AnnotatedPluginDocument> documents = FileImportManager.importFileToService(file, destination, ProgressListener.EMPTY);
        assertEquals(3, documents.size());
        // Querying the destination again shows the documents were stored there, not only returned.
        assertEquals(3, destination.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).size());
        String[] names = {"seq1", "seq2", "seq3"};
        String[] residues = {"ACGTACGT", "GGCC", "ttaa"};
        for (int i = 0; i < 3; i++) {
            // The name is the header up to the space, so first one is not part of it; seq1's two
            // lines join into ACGTACGT, and ttaa keeps its case.
            assertEquals(names[i], documents.get(i).getName());
            assertEquals(residues[i], sequence(documents.get(i)).getSequenceString());
            assertEquals(SequenceDocument.Alphabet.NUCLEOTIDE, sequence(documents.get(i)).getAlphabet());
        }
    }

    @Test
    public void directoryTreeComesBackUnderTheDestinationAndUnknownFilesAreSkipped() throws Exception {
        // samples holds a.fasta and a2.fasta; samples/sub holds b.fasta with two records and
        // readme.xyz, which no registered importer reads.
        File top = folder.newFolder("samples");
        File sub = new File(top, "sub");
        assertEquals(true, sub.mkdir());
        Files.write(new File(top, "a.fasta").toPath(), ">a\nACGT\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(top, "a2.fasta").toPath(), ">a2\nTTGG\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sub, "b.fasta").toPath(), ">b\nGGTT\n>c\nAATT\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sub, "readme.xyz").toPath(), "not a sequence\n".getBytes(StandardCharsets.UTF_8));
        WritableDatabaseService destination = localFolder("Dest");
        List<File> skipped = new java.util.ArrayList<File>();

        // The -1 is passed as given; skipped collects the files that were not imported.
        FileImportManager.importDirectoryRecursively(top, destination, -1, ProgressListener.EMPTY, skipped);

        // The top folder's name comes back as a child folder of the destination, and sub as a
        // child of that.
        WritableDatabaseService samples = destination.getChildService("samples");
        assertEquals(2, samples.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).size());
        // b.fasta holds two records, so the sub folder has 2 documents from one file.
        assertEquals(2, samples.getChildService("sub").retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).size());
        // readme.xyz must be the one and only skipped file.
        assertEquals(java.util.Collections.singletonList(new File(sub, "readme.xyz")), skipped);
    }

    @Test
    public void proteinRecordsGiveProteinDocuments() throws Exception {
        // These records hold letters outside the nucleotide codes and are expected to come back as
        // protein.
        File file = write("proteins.fa", ">p1\nMKTAYIAKQRQISFVKSHFSRQ\n>p2\nMLEDERLW\n");
        List<AnnotatedPluginDocument> documents = FileImportManager.importFileToDocuments(file, ProgressListener.EMPTY);
        assertEquals(2, documents.size());
        assertEquals(SequenceDocument.Alphabet.PROTEIN, sequence(documents.get(0)).getAlphabet());
        assertEquals("MLEDERLW", sequence(documents.get(1)).getSequenceString());
    }

    @Test
    public void aaExtensionForcesProteinAlphabet() throws Exception {
        // ACGA alone uses only nucleotide letters, so the .aa extension is what must make the
        // result protein.
        File file = write("short.aa", ">p\nACGA\n");
        List<AnnotatedPluginDocument> documents = FileImportManager.importFileToDocuments(file, ProgressListener.EMPTY);
        assertEquals(SequenceDocument.Alphabet.PROTEIN, sequence(documents.get(0)).getAlphabet());
    }

    @Test
    public void fileNoImporterAcceptsIsAFailure() throws Exception {
        File file = write("notes.txt", "just some words\nnothing to import\n");
        try {
            FileImportManager.importFileToDocuments(file, ProgressListener.EMPTY);
            fail("a file no importer reads must fail");
        } catch (DocumentImportException e) {
            // Canceled is a kind of DocumentImportException, so the catch takes it too; this check
            // tells a failure apart from a cancellation.
            if (e instanceof DocumentImportException.Canceled) {
                fail("reported as cancelled, not as a failure");
            }
        }
    }

    @Test
    public void contentChoosesTheImporterWhenTheExtensionDoesNot() throws Exception {
        GeneiousFileImporter nativeImporter = new GeneiousFileImporter();
        // Registered only for this test and unregistered in finally, so it does not stay
        // registered for the other tests.
        FileImportManager.registerImporter(nativeImporter);
        try {
            File exported = folder.newFile("export.dat");
            // Exports one document with the program's own export to a .dat file, a name that
            // points to no importer.
            DocumentExportSupport.export(exported, null, Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(
                    new DefaultNucleotideSequence("kept", "", "GATTACA", new Date()))), ProgressListener.EMPTY, new ExportSettings());
            List<AnnotatedPluginDocument> documents = FileImportManager.importFileToDocuments(exported, ProgressListener.EMPTY);
            assertEquals("GATTACA", sequence(documents.get(0)).getSequenceString());
            // The reverse case: FASTA content under .txt is still read as FASTA and named r,
            // unlike notes.txt above, whose text is not FASTA.
            File fasta = write("reads.txt", ">r\nACGT\n");
            assertEquals("r", FileImportManager.importFileToDocuments(fasta, ProgressListener.EMPTY).get(0).getName());
        } finally {
            FileImportManager.unregisterImporter(nativeImporter);
        }
    }

    @Test
    public void replacingAnInvalidResidueKeepsTheAnnotations() throws Exception {
        // Sets the implementation behind ImportUtilities before importDocuments is called.
        ImportUtilitiesImplementation.setImplementation();
        // J is no nucleotide code, so the exported sequence carries an invalid residue at index 3.
        DefaultNucleotideSequence annotated = new DefaultNucleotideSequence("kept", "", "GATJACA", new Date());
        // The interval from 2 to 5 covers the J, and the annotation must survive the replacement.
        annotated.setAnnotations(Collections.singletonList(new SequenceAnnotation("site", "misc_feature", new SequenceAnnotationInterval(2, 5))));
        File exported = folder.newFile("annotated.geneious");
        DocumentExportSupport.export(exported, null, Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(annotated)),
                ProgressListener.EMPTY, new ExportSettings());
        List<AnnotatedPluginDocument> documents = ImportUtilities.importDocuments(exported, new GeneiousFileImporter(),
                ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, ProgressListener.EMPTY);
        // ReplaceInvalidBases turns J into N, leaving the other residues and the single annotation
        // named site unchanged.
        assertEquals("GATNACA", sequence(documents.get(0)).getSequenceString());
        assertEquals(1, sequence(documents.get(0)).getSequenceAnnotations().size());
        assertEquals("site", sequence(documents.get(0)).getSequenceAnnotations().get(0).getName());
    }

    @Test
    public void gzipCompressedFastaIsDecompressed() throws Exception {
        // The name ends in .gz after .fasta; the stream is closed before the import so the
        // compressed file is complete.
        File file = folder.newFile("reads.fasta.gz");
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(file))) {
            out.write(">r1\nAACC\n>r2\nGGTT\n".getBytes(StandardCharsets.UTF_8));
        }
        List<AnnotatedPluginDocument> documents = FileImportManager.importFileToDocuments(file, ProgressListener.EMPTY);
        assertEquals(2, documents.size());
        assertEquals("GGTT", sequence(documents.get(1)).getSequenceString());
    }
}
