/*
 * Builds a wrapper plugin on disk from a shell script and an XML descriptor, loads it, and runs
 * its operation on nucleotide sequences. Each script reads the exported input as its first
 * argument and writes the file named in the descriptor, which is imported as the result. One test
 * runs through the operation registry into a local database and checks results, history and the
 * operation record. Another picks a server location and checks that the results reach the
 * destination. The rest call performOperation directly for a failing exit, an aligner's single
 * alignment and an annotator's annotations, and every test is skipped outside Linux.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.StartedServices;
import com.nordedex.iseek.plugin.DocumentOperationAnnotationGeneratorWrapper;
import com.nordedex.iseek.plugin.PluginDetailsText;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginData;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginManager;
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

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.InProcessServerPlugin;

import static org.junit.Assert.*;

/**
 * Behind the licence check (the menu refuses the operation without a licence, NordedexActionTest), a
 * wrapper plugin's operation runs its program on the exported FASTA, and the program's output comes back as a result
 * document in the destination with its history and operation record; a failing program reports its last lines.
 */
public class WrapperOperationRunTest {
    /**
     * A fresh temporary folder for each test holds the plugin folder, the database roots and the
     * exported files, and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void installDocumentModel() {
        // Sets up the document model once for the class; the file handlers registered next are
        // what export the input as FASTA and import the program's output.
        DocumentSupport.initialize();
        PluginManager.registerFileHandlers(); // the FASTA exporter and importer
    }

    /**
     * A plugin folder as the wrapper plugin editor writes it, loaded as after a restart.
     */
    private DocumentOperation wrapperOperation(String type, String output, String script) throws Exception {
        // Takes the first document operation of a plugin whose output format is fasta.
        return wrapperPlugin(type, output, "fasta", script).getDocumentOperations()[0];
    }

    private WrapperPlugin wrapperPlugin(String type, String output, String outputFormat, String script) throws Exception {
        // The descriptor bundles run.sh for the Linux platform only, so on any other system the
        // test is skipped rather than failed.
        Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
        File pluginFolder = folder.newFolder("wrapperPlugins", "Sort Names");
        File executable = new File(pluginFolder, "run.sh");
        Files.write(executable.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // The script must be executable to be launched. A false return fails here instead of later
        // inside the operation.
        assertTrue(executable.setExecutable(true));
        // The command line is just [inputFileNames], so the exported file reaches the script as
        // $1. The output element names the file the script writes, and resultName gives names like
        // "seqA sorted". The selection accepts from 1 up to Integer.MAX_VALUE nucleotide
        // sequences.
        String xml = "<wrapperPlugin name=\"Sort Names\" help=\"\" description=\"sorts FASTA records by name\" authors=\"tests\" version=\"1.0\""
                + " menuLabel=\"Sort Names...\" minimumApiVersion=\"4.912\" type=\"" + type + "\">"
                + "<bundledExecutable platform=\"Linux\" name=\"run.sh\" /><additionalFilesAndFolders />"
                + "<input><supportedAlphabets><alphabet>NUCLEOTIDE</alphabet></supportedAlphabets>"
                + "<selectionSignature kind=\"NUCLEOTIDE_SEQUENCES\" minimum=\"1\" maximum=\"2147483647\" includeSequenceLists=\"false\" />"
                + "<format>fasta</format></input><commandLine>[inputFileNames]</commandLine>"
                + "<nucleotideSpecificOptions /><proteinSpecificOptions />"
                + "<output filename=\"" + output + "\" resultName=\"[inputNames] sorted\" format=\"" + outputFormat + "\" importerOptions=\"\" />"
                + "<optionAlphabets /><optionPlatforms /><optionSeparators />"
                + "<options sourceClass=\"com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginEditorPage3\" name=\"options\" description=\"\" />"
                + "</wrapperPlugin>";
        File configFile = new File(pluginFolder, WrapperPluginManager.PLUGIN_DESCRIPTOR_FILE_NAME);
        Files.write(configFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return WrapperPlugin.create(new WrapperPluginData(pluginFolder, configFile));
    }

    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", residues, new Date()));
    }

    @Test
    public void theProgramsOutputIsSavedWithItsHistoryAndOperationRecord() throws Exception {
        // awk folds each record onto one line as header, tab, residues; sort orders those lines by
        // header; tr splits them back. With seqB then seqA in, out.fasta holds seqA before seqB.
        DocumentOperation operation = wrapperOperation("GeneralOperation", "out.fasta", "#!/bin/sh\n"
                + "awk '/^>/{if(n)print n\"\\t\"s; n=$0; s=\"\"; next}{s=s $0}END{print n\"\\t\"s}' \"$1\" | sort | tr '\\t' '\\n' > out.fasta\n");
        // A new local database root in the temporary folder, so the counts and the operation
        // record below come only from this test.
        LocalDatabaseService root = LocalDatabaseService.createRoot(folder.newFolder("data"));
        root.initializeService(new GeneiousServiceListener() {
        });
        WritableDatabaseService destination = root.createChildFolder("Results");
        // The inputs go in the root and the results in the Results child folder, so the
        // destination holds only what the operation produced.
        List<AnnotatedPluginDocument> inputs = Arrays.asList(
                root.addDocumentCopy(sequence("seqB", "TTGGCCAA"), ProgressListener.EMPTY),
                root.addDocumentCopy(sequence("seqA", "ACGTACGTAC"), ProgressListener.EMPTY));
        Options options = operation.getOptions(inputs.toArray(new AnnotatedPluginDocument[0]));
        OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(destination, operation, inputs, options, null, null);

        // At the end the program offers to go to the results in a dialog: it is closed as soon as it shows.
        try (DialogCloser dialogs = new DialogCloser(true)) {
            OperationRegistry.runOperation(callback);
        }

        // Results come back in the output file's order, so index 0 is seqA with its 10 residues.
        List<AnnotatedPluginDocument> results = callback.getResults();
        assertEquals(2, results.size());
        assertEquals("sorted by the program", Arrays.asList("seqA", "seqB"), Arrays.asList(results.get(0).getName(), results.get(1).getName()));
        assertEquals("ACGTACGTAC", ((SequenceDocument) results.get(0).getDocument()).getSequenceString());
        assertEquals(2, destination.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).size());
        assertFalse("the result's history names the operation", results.get(0).getDocumentHistory().getHistoryEntries().isEmpty());
        // The operation record is kept in the root's hidden parentDescendants folder. Its one
        // record links both inputs as parents and both results as outputs.
        List<AnnotatedPluginDocument> records = root.getHiddenFolder("parentDescendants", false).retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        assertEquals(1, records.size());
        OperationRecordDocument record = (OperationRecordDocument) records.get(0).getDocument();
        assertEquals(operation.getUniqueId(), record.getOperationId());
        assertEquals(2, record.getParentDocuments().size());
        assertEquals(2, record.getOutputDocuments().size());
    }

    @Test
    public void onAServerLocationTheJobRunsOnTheServerAndItsResultsComeBackToTheDestination() throws Exception {
        // The script copies its input unchanged, so the result of seqA holds the same sequence
        // under the name "seqA sorted".
        DocumentOperation operation = wrapperOperation("GeneralOperation", "out.fasta", "#!/bin/sh\ncp \"$1\" out.fasta\n");
        OperationRegistry.registerOperation(operation);
        // the outside server plugin (stubs/standin/server) as LoadPluginsFrom= gives it: a plugin folder named after its class
        File plugins = folder.newFolder("plugins");
        assertTrue(new File(plugins, InProcessServerPlugin.class.getName()).mkdir());
        PluginDetailsText.loadPluginsFrom(plugins);
        PluginManager.registerInstalledPlugins(); // the built-in plugins were registered before (installDocumentModel)
        StartedServices.start();
        // in tests the service tree starts only local databases: the server is logged in as the tree starts it in the program
        for (GeneiousServerService server : GeneiousServerService.getGeneiousServerServices()) {
            server.initializeService(null);
        }
        LocalDatabaseService root = LocalDatabaseService.createRoot(folder.newFolder("serverData"));
        root.initializeService(new GeneiousServiceListener() {
        });
        WritableDatabaseService destination = root.createChildFolder("Results");
        AnnotatedPluginDocument input = root.addDocumentCopy(sequence("seqA", "ACGTACGTAC"), ProgressListener.EMPTY);

        // the options offer the server as a location; choosing it swaps in the server wrapper of the operation
        Options options = OperationRegistry.createOptions(operation, new AnnotatedPluginDocument[]{input}, null, destination);
        OperationLocationOptions location = OperationRegistry.locationOf(options);
        GeneiousService server = location.getServices().get(0);
        // Choosing the first listed service by its unique id is what resolveOperation reads to
        // return the server form of the operation.
        location.setValue(OperationLocationOptions.LOCATION_OPTION_NAME, server.getUniqueID());
        DocumentOperation remote = OperationRegistry.resolveOperation(options, operation);
        assertTrue(remote instanceof GeneiousServerDocumentOperation);
        // The callback gets the server operation, the options as unwrapOptions returns them, and
        // the server itself as the remote service.
        OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(destination, remote, Collections.singletonList(input),
                OperationRegistry.unwrapOptions(options), null, (GeneiousRemoteService) server);
        try (DialogCloser dialogs = new DialogCloser(true)) {
            OperationRegistry.runOperation(callback);
        }

        List<String> names = new ArrayList<String>();
        for (AnnotatedPluginDocument document : destination.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
            names.add(document.getName());
        }
        // Sorting makes the check independent of the order the documents come back in.
        Collections.sort(names);
        assertEquals("the input sent to the server and the job's result", Arrays.asList("seqA", "seqA sorted"), names);
    }

    @Test
    public void aFailingProgramReportsItsLastOutputLines() throws Exception {
        // The script prints one line to stdout and one to stderr, then exits with 3, so the
        // message must carry lines from both streams.
        DocumentOperation operation = wrapperOperation("GeneralOperation", "out.fasta", "#!/bin/sh\necho reading \"$1\"\necho 'no such option' >&2\nexit 3\n");
        AnnotatedPluginDocument[] inputs = {sequence("seqB", "TTGG"), sequence("seqA", "ACGT")};
        try {
            // Called without a callback, so the inputs need no database. The exported input is
            // named input.fasta, which the echoed line shows.
            operation.performOperation(inputs, ProgressListener.EMPTY, operation.getOptions(inputs));
            fail("a non-zero exit fails the operation");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no such option"));
            assertTrue(e.getMessage(), e.getMessage().contains("reading input.fasta"));
        }
    }

    @Test
    public void anAlignerWrapperGivesOneAlignmentOfItsInputs() throws Exception {
        // pads the sequences with gaps to the longest one
        DocumentOperation operation = wrapperOperation("Aligner", "aligned.fasta", "#!/bin/sh\n"
                + "awk '/^>/{n[++c]=$0; next}{s[c]=s[c] $0}END{for(i=1;i<=c;i++) if(length(s[i])>m) m=length(s[i]);"
                + " for(i=1;i<=c;i++){t=s[i]; while(length(t)<m) t=t \"-\"; print n[i]; print t}}' \"$1\" > aligned.fasta\n");
        // seqB has 6 residues and seqA 8, so the awk pads TTGGCC with two gaps to TTGGCC-- and
        // leaves ACGTACGT. Input order is kept, so seqB comes first.
        AnnotatedPluginDocument[] inputs = {sequence("seqB", "TTGGCC"), sequence("seqA", "ACGTACGT")};
        // The remembered answer is static, so the finally clears it even if the operation throws,
        // leaving no answer behind for other tests.
        FastaImporter.rememberedChoice = true; // the user's answer to "alignment or separate sequences?"
        List<AnnotatedPluginDocument> results;
        try {
            results = operation.performOperation(inputs, ProgressListener.EMPTY, operation.getOptions(inputs));
        } finally {
            FastaImporter.rememberedChoice = null;
        }
        // One result holding both sequences shows the output was read as a single alignment.
        assertEquals(1, results.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) results.get(0).getDocument();
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("TTGGCC--", alignment.getSequence(0).getSequenceString());
        assertEquals("ACGTACGT", alignment.getSequence(1).getSequenceString());
    }

    @Test
    public void aSequenceAnnotatorWrapperAddsTheAnnotationsOfItsOutput() throws Exception {
        // the program hands back the sequence with one annotation, in the native format
        DefaultNucleotideSequence annotated = new DefaultNucleotideSequence("seqA", "", "ACGTACGT", new Date());
        // One annotation spanning 2 to 5 is exported below in the native format; that file is what
        // the script hands back.
        annotated.setAnnotations(Collections.singletonList(new SequenceAnnotation("site", "misc_feature", new SequenceAnnotationInterval(2, 5))));
        File programOutput = folder.newFile("annotated.geneious");
        new GeneiousFileExporter().export(programOutput, new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(annotated)}, ProgressListener.EMPTY, null);
        // The script ignores its input and copies the prepared file to out.geneious. The output
        // format given here has the plugin import it in the native format.
        WrapperPlugin plugin = wrapperPlugin("SequenceAnnotator", "out.geneious", "geneious", "#!/bin/sh\ncp '" + programOutput.getAbsolutePath() + "' out.geneious\n");
        // The annotator type yields an annotation generator rather than a document operation, so
        // it is wrapped to run through performOperation like the others.
        DocumentOperation operation = new DocumentOperationAnnotationGeneratorWrapper(plugin.getSequenceAnnotationGenerators()[0]);
        AnnotatedPluginDocument[] inputs = {sequence("seqA", "ACGTACGT")};

        List<AnnotatedPluginDocument> results = operation.performOperation(inputs, ProgressListener.EMPTY, operation.getOptions(inputs));

        // The single input comes back as one document carrying the program's one annotation.
        assertEquals(1, results.size());
        List<SequenceAnnotation> annotations = ((SequenceDocument) results.get(0).getDocument()).getSequenceAnnotations();
        assertEquals(1, annotations.size());
        assertEquals("site", annotations.get(0).getName());
    }
}
