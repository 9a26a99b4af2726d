/*
 * Runs runCliTasks in this JVM the way the headless program does, against three operations set up
 * once in startHeadless and supplied by a registered plugin. Two are built by reflection, one of
 * them set to fail, and the third is an anonymous subclass marked pro-only. Each test writes a
 * two-sequence FASTA input and passes either task arguments or a JSON batch. It then reads back
 * the exception file and imports the output to list its sequences. The setup is static because
 * plugin registration and services belong to the whole process; tests share it and differ only in
 * their own temporary files.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.DocumentExportSupport;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.operations.TestConcatenateOperation;
import com.nordedex.utilities.GeneiousDirectories;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The command line tasks behind the licence check, run as the headless program runs them: file handlers
 * registered, services started, and the operations supplied by a plugin.
 */
public class GeneiousCliTasksTest {
    /**
     * Set once in startHeadless; each test names one of these by its unique id.
     */
    private static TestConcatenateOperation concatenate;
    private static TestConcatenateOperation failing;
    private static TestConcatenateOperation licensedOnly;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static TestConcatenateOperation createOperation(String id) throws Exception {
        // The subclass is loaded by name and setAccessible lets its String constructor be called
        // even if it isn't public; the id passed becomes the unique id that tasks use.
        Class<?> type = Class.forName("com.nordedex.iseek.plugin.operations.TestConcatenateOperationThatReturnsDocuments");
        Constructor<?> constructor = type.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return (TestConcatenateOperation) constructor.newInstance(id);
    }

    @BeforeClass
    public static void startHeadless() throws Exception {
        // Headless is set before the program's headless state is configured, so no window toolkit
        // is started for these tasks.
        System.setProperty("java.awt.headless", "true");
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(new String[0]);
        DocumentUtilitiesImplementation.setImplementation();
        XMLSerializerImplementation.setImplementation();
        // The null checks keep this setup from replacing note storage, or the data directory, that
        // another test class in the same JVM already started with.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        if (SeekServiceRegistry.getSeekServices() == null) {
            GeneiousDirectories.setDataDirectory(Files.createTempDirectory("cli").toFile());
        }
        // The command line's console input (read for "cancel"): none here, as the JVM's own input belongs to the test runner.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        concatenate = createOperation("GeneiousCliTasksTest.concatenate");
        failing = createOperation("GeneiousCliTasksTest.failing");
        failing.setShouldFail(true);
        // Only the action options change, marking the operation pro-only; with no licence present,
        // a task naming it must be refused.
        licensedOnly = new TestConcatenateOperation("GeneiousCliTasksTest.licensedOnly") {
            @Override
            public GeneiousActionOptions getActionOptions() {
                return super.getActionOptions().setProOnly(true);
            }
        };
        PluginManager.registerPlugin(new GeneiousPlugin() {
            public String getName() { return "Command line test operations"; }
            public String getDescription() { return getName(); }
            public String getHelp() { return getName(); }
            public String getAuthors() { return ""; }
            public String getVersion() { return "1.0"; }
            public String getMinimumApiVersion() { return "4.0"; }
            public int getMaximumApiVersion() { return 4; }
            public DocumentOperation[] getDocumentOperations() { return new DocumentOperation[]{(DocumentOperation) concatenate, (DocumentOperation) failing, licensedOnly}; }
        });
        PluginManager.registerFileHandlers();
        SeekServiceRegistry.initializeAndGetServices();
        // Waits until the services finish starting, so the first task doesn't look up operations
        // or file handlers in a half-started program.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * newFile gives a name unique within the folder; that file is deleted and the name reused with
     * .fasta appended. The content is two sequences, ACGT and TTGG.
     */
    private File fasta() throws Exception {
        File file = temp.newFile();
        file.delete();
        file = new File(file.getPath() + ".fasta");
        Files.write(file.toPath(), ">first\nACGT\n>second\nTTGG\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The output is imported into read, which must succeed; the residues of every document in the
     * first group are collected.
     */
    private static List<String> sequencesIn(File geneiousFile) throws Exception {
        List<List<AnnotatedPluginDocument>> read = new ArrayList<List<AnnotatedPluginDocument>>();
        assertTrue(DocumentExportSupport.importGeneiousFiles(Collections.singletonList(geneiousFile), null, null, read, false, ProgressListener.EMPTY).isSuccessful());
        List<String> sequences = new ArrayList<String>();
        for (AnnotatedPluginDocument document : read.get(0)) {
            sequences.add(((SequenceDocument) document.getDocument()).getSequenceString());
        }
        return sequences;
    }

    @Test
    public void aTaskRunsTheOperationOnImportedInputAndWritesTheResult() throws Exception {
        File output = new File(temp.getRoot(), "out.geneious");
        File exception = new File(temp.getRoot(), "exception.txt");
        // "text=CC" is passed as an operation option: the expected ACGTTTGGCC is ACGT and TTGG
        // joined and followed by CC, and a second document also carries
        // TestConcatenateOperation.SUFFIX.
        GeneiousCli.runCliTasks(new String[]{"operationUniqueId=" + concatenate.getUniqueId(), "operationInputFile=" + fasta(),
                "operationOutputFile=" + output, "operationExceptionFile=" + exception, "text=CC"});
        // text() fails on a missing file, so the task must create the exception file even on
        // success; empty content marks success.
        assertEquals("", text(exception));
        List<String> sequences = sequencesIn(output);
        assertTrue(sequences.toString(), sequences.contains("ACGTTTGGCC"));
        assertTrue(sequences.toString(), sequences.contains("ACGTTTGGCC" + TestConcatenateOperation.SUFFIX));
    }

    @Test
    public void aFailingTaskWritesItsExceptionFile() throws Exception {
        File exception = new File(temp.getRoot(), "exception.txt");
        GeneiousCli.runCliTasks(new String[]{"operationUniqueId=" + failing.getUniqueId(), "operationInputFile=" + fasta(),
                "operationOutputFile=" + new File(temp.getRoot(), "out.geneious"), "operationExceptionFile=" + exception});
        // The failing operation's message must reach the exception file given on the command line.
        assertTrue(text(exception), text(exception).contains("Can't do it"));
    }

    @Test
    public void aLicensedOnlyOperationIsRefusedWithoutALicence() throws Exception {
        File output = new File(temp.getRoot(), "out.geneious");
        File exception = new File(temp.getRoot(), "exception.txt");
        GeneiousCli.runCliTasks(new String[]{"operationUniqueId=" + licensedOnly.getUniqueId(), "operationInputFile=" + fasta(),
                "operationOutputFile=" + output, "operationExceptionFile=" + exception});
        // The refusal goes to the exception file, and the output must exist but stay empty.
        assertTrue(text(exception), text(exception).contains("Test concatenate is restricted because you don't have an active license."));
        assertEquals("", text(output));
    }

    @Test
    public void aBatchRunsEachRequestAndAnUnknownOperationOrOptionFailsOnlyItsRequest() throws Exception {
        // This file holds one option name the operation doesn't have; it is attached only to the
        // third request.
        File extraOptions = temp.newFile("extra.json");
        Files.write(extraOptions.toPath(), "[{\"name\": \"noSuchOption\", \"value\": \"x\"}]".getBytes(StandardCharsets.UTF_8));
        // Backslashes are doubled so a Windows input path stays a valid JSON string.
        String input = fasta().getPath().replace("\\", "\\\\");
        File[] outputs = {new File(temp.getRoot(), "a.geneious"), new File(temp.getRoot(), "b.geneious"), new File(temp.getRoot(), "c.geneious")};
        File[] exceptions = {temp.newFile("a.txt"), temp.newFile("b.txt"), temp.newFile("c.txt")};
        String request = "{\"type\": \"documentOperation\", \"uniqueId\": \"%s\", \"outputFile\": \"%s\", \"exceptionFile\": \"%s\", \"directInputFiles\": [\"%s\"]%s}";
        File batch = temp.newFile("batch.json");
        // Three requests, in this order: an unknown id writing to c, a plain run writing to a, and
        // a run with the extra options writing to b. Each has its own output and exception file,
        // so each request's result can be checked apart.
        Files.write(batch.toPath(), ("{\"requests\": [" + String.format(request, "no.such.op", outputs[2], exceptions[2], input, "") + ","
                + String.format(request, concatenate.getUniqueId(), outputs[0], exceptions[0], input, "") + ","
                + String.format(request, concatenate.getUniqueId(), outputs[1], exceptions[1], input, ", \"extraOptionsFile\": \"" + extraOptions + "\"")
                + "]}").getBytes(StandardCharsets.UTF_8));

        GeneiousCli.runCliTasks(new String[]{"batchTasks=" + batch});

        // Only the plain request succeeds; with no text option, its result is ACGT and TTGG joined
        // and followed by A.
        assertEquals("", text(exceptions[0]));
        assertTrue(sequencesIn(outputs[0]).contains("ACGTTTGGA"));
        assertTrue(text(exceptions[1]), text(exceptions[1]).contains("noSuchOption"));
        // The bad option fails that request before any result is written, so its output is missing
        // or empty.
        assertTrue(!outputs[1].exists() || outputs[1].length() == 0);
        assertTrue(text(exceptions[2]), text(exceptions[2]).contains("Operation for no.such.op does not exist"));
    }
}
