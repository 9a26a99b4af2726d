/*
 * Round-trips documents through the native export format, using a fresh local database built in a
 * temporary folder for each test. Each test makes child folders of that root and fills a source
 * folder with sequence documents. It writes them out with DocumentExportSupport, reads them into a
 * different folder, and checks the restored contents through a browse query. The document model is
 * set up once for the class before any database starts, while the database is made per test, so
 * tests share no stored documents. One test imports through the file import framework, registering
 * the native importer only for the length of that import.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.fileimportexport.geneious.GeneiousFileImporter;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;
import com.nordedex.plugins.local.LocalDatabaseService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The native .geneious format: what export writes, import reads back into another folder.
 */
public class DocumentExportSupportTest {
    /**
     * Gives each test a new directory, deleted afterwards, which holds both the database root and
     * the exported files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root of the local database for the current test, replaced in startDatabase before every
     * test; every folder the tests make hangs below it.
     */
    private LocalDatabaseService root;

    @BeforeClass
    public static void installDocumentModel() {
        // Set up once, before any database starts or any test builds a document.
        DocumentSupport.initialize();
    }

    @Before
    public void startDatabase() throws Exception {
        // A new subfolder per test means the root starts empty, which the last test relies on when
        // it counts zero stored documents.
        root = LocalDatabaseService.createRoot(folder.newFolder());
        // Initialization takes a listener; this anonymous subclass overrides nothing, since the
        // tests react to no service events.
        root.initializeService(new GeneiousServiceListener() {
        });
    }

    /**
     * Lists the documents a browse query returns from the given folder, with no progress
     * reporting; callers look documents up by name, except where the folder holds just one.
     */
    private static List<AnnotatedPluginDocument> contents(WritableDatabaseService service) throws Exception {
        return service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
    }

    /**
     * Linear search by exact, case-sensitive name, so with duplicate names the earlier document
     * wins; a missing name fails the test with the whole list in the message instead of returning
     * null.
     */
    private static AnnotatedPluginDocument byName(List<AnnotatedPluginDocument> documents, String name) {
        for (AnnotatedPluginDocument document : documents) {
            if (document.getName().equals(name)) {
                return document;
            }
        }
        throw new AssertionError("no document " + name + " in " + documents);
    }

    @Test
    public void exportedDocumentsComeBackInAnotherFolderWithNamesSequencesAndNotes() throws Exception {
        WritableDatabaseService source = root.createChildFolder("Source");
        // addDocumentCopy returns the stored copy, and that copy, not the created document, is
        // what gets exported and whose URN is compared at the end.
        AnnotatedPluginDocument nucleotide = source.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("gene1", "a gene", "ACGTTGCA", new Date())), ProgressListener.EMPTY);
        AnnotatedPluginDocument protein = source.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("prot1", "", "MKVL", new Date())), ProgressListener.EMPTY);
        // Only the nucleotide gets a source note, so the protein shows that import adds no note of
        // its own.
        ImportSourceNotes.addSourceNote(nucleotide, ImportSourceNotes.createSourceNote(new File("/data/genes.fasta"), null));
        File file = folder.newFile("out.geneious");

        DocumentExportSupport.export(file, null, Arrays.asList(nucleotide, protein), ProgressListener.EMPTY, new ExportSettings());
        WritableDatabaseService target = root.createChildFolder("Target");
        // importGeneiousFiles fills this list; the last assertion takes read.get(0).get(0), the
        // first document from the one file read, as the new gene1.
        List<List<AnnotatedPluginDocument>> read = new ArrayList<List<AnnotatedPluginDocument>>();
        ImportResult result = DocumentExportSupport.importGeneiousFiles(Collections.singletonList(file), target, null, read, false, ProgressListener.EMPTY);

        // The import's message appears only if it reports failure.
        assertTrue(result.getMessage(), result.isSuccessful());
        List<AnnotatedPluginDocument> stored = contents(target);
        // Exactly two, so the import adds nothing beyond the exported documents.
        assertEquals(2, stored.size());
        AnnotatedPluginDocument gene = byName(stored, "gene1");
        assertEquals("ACGTTGCA", ((SequenceDocument) gene.getDocument()).getSequenceString());
        assertEquals("a gene", ((SequenceDocument) gene.getDocument()).getDescription());
        assertEquals("MKVL", ((SequenceDocument) byName(stored, "prot1").getDocument()).getSequenceString());
        assertTrue(ImportSourceNotes.hasSourceNote(gene));
        assertFalse(ImportSourceNotes.hasSourceNote(byName(stored, "prot1")));
        // the new documents map back to the exported ones
        assertEquals(nucleotide.getURN(), result.getUrnPairs().get(read.get(0).get(0).getURN()));
    }

    @Test
    public void exportedFolderComesBackWithItsSubfolders() throws Exception {
        WritableDatabaseService project = root.createChildFolder("Project");
        WritableDatabaseService raw = project.createChildFolder("Raw");
        // One document sits in the exported folder itself and one in its subfolder, so the restore
        // shows whether the hierarchy survives.
        project.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("top", "", "AC", new Date())), ProgressListener.EMPTY);
        raw.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("inner", "", "GT", new Date())), ProgressListener.EMPTY);
        File file = folder.newFile("project.geneious");

        // exportFolder takes the folder service itself rather than a list of documents.
        DocumentExportSupport.exportFolder(file, project);
        WritableDatabaseService restore = root.createChildFolder("Restore");
        // imported as the program does: through the file import framework and the native importer
        System.setProperty("java.awt.headless", "true");
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(new String[0]);
        GeneiousFileImporter importer = new GeneiousFileImporter();
        // Registration is global to FileImportManager, so the finally block removes the importer
        // even when the assertion fails, keeping it out of later tests.
        FileImportManager.registerImporter(importer);
        try {
            // Two documents come back in total: top from Project and inner from Raw.
            assertEquals(2, FileImportManager.importFileToService(file, restore, ProgressListener.EMPTY).size());
        } finally {
            FileImportManager.unregisterImporter(importer);
        }

        // The import recreates the exported folder under its name Project inside Restore, with Raw
        // below it.
        WritableDatabaseService copy = restore.getChildService("Project");
        assertEquals("top", contents(copy).get(0).getName());
        assertEquals("inner", contents(copy.getChildService("Raw")).get(0).getName());
    }

    @Test
    public void aFileOfAnotherFormatIsAFailureNotAnException() throws Exception {
        File file = folder.newFile("bad.geneious");
        // FASTA text under the native extension, so the importer has to reject the file by its
        // content, not its name.
        Files.write(file.toPath(), ">seq\nACGT\n".getBytes(StandardCharsets.UTF_8));
        ImportResult result = DocumentExportSupport.importGeneiousFiles(Collections.singletonList(file), root, null,
                new ArrayList<List<AnnotatedPluginDocument>>(), false, ProgressListener.EMPTY);
        assertFalse(result.isSuccessful());
        // The failure message names the file, so the user can tell which of several files failed.
        assertTrue(result.getMessage().contains("bad.geneious"));
        // Nothing is stored on failure; zero holds only because the root is new for each test.
        assertEquals(0, contents(root).size());
    }
}
