/*
 * Checks the GeneiousCli command line in four tests. A run in a separate JVM must exit with status
 * 1 and report that a licence is required. runCliTasks must skip a task that names no exception
 * file. hasCliArguments must recognise only known argument forms, and writeExceptionFile must
 * write a full stack trace. runCli starts the separate JVM with its own preferences root and a
 * temporary working folder, and it waits a bounded time for it to end.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The command line: the licence check in force, and the argument rules the tasks rest on.
 */
public class GeneiousCliTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Runs the command line in its own JVM (as a user would) and returns its exit status; its stderr goes to the file. */
    private int runCli(File stderr, String... args) throws IOException, InterruptedException {
        // The child uses this test's Java installation and class path, runs headless, and has
        // GeneiousCli as its main class, so it runs the same code without a window.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true",
                "-Djava.util.prefs.userRoot=" + temp.newFolder().getPath(),
                "-cp", System.getProperty("java.class.path"),
                GeneiousCli.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(temp.getRoot())
                .redirectOutput(temp.newFile()).redirectError(stderr).start();
        assertTrue("command line did not stop", process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void withoutALicenseTheCommandLineStopsWithStatus1() throws Exception {
        File input = temp.newFile("in.fasta");
        Files.write(input.toPath(), ">s\nACGT\n".getBytes(StandardCharsets.UTF_8));
        // Each argument set gets its own stderr file and appears in the failure message; the one
        // set here is -i with an operation id, -e with an exception file, then the input path.
        for (String[] args : new String[][]{{"-i", "someOperation", "-e", "exception.txt", input.getPath()}}) {
            File stderr = temp.newFile();
            assertEquals(Arrays.toString(args), 1, runCli(stderr, args));
            String errors = new String(Files.readAllBytes(stderr.toPath()), StandardCharsets.UTF_8);
            assertTrue(errors, errors.contains("An active license is required for command line use."));
        }
    }

    @Test
    public void aTaskWithoutAnExceptionFileArgumentDoesNothing() throws Exception {
        File output = new File(temp.getRoot(), "out.geneious");
        File input = temp.newFile("in.fasta");
        // There is no operationExceptionFile argument here, and that alone must stop the task from
        // running.
        GeneiousCli.runCliTasks(new String[]{"operationUniqueId=someOperation", "operationInputFile=" + input.getPath(),
                "operationOutputFile=" + output.getPath()});
        // Only the output file was made (empty); no task ran and no exception file was written.
        assertEquals(0, output.length());
        // Comparing the whole folder listing shows that no exception file or any other file
        // appeared.
        assertEquals(new HashSet<String>(Arrays.asList("in.fasta", "out.geneious")), new HashSet<String>(Arrays.asList(temp.getRoot().list())));
    }

    @Test
    public void onlyKnownArgumentsMakeACommandLineRun() {
        // A flag and an unknown key=value pair don't count as command line arguments, while
        // batchTasks= counts even after a stray value.
        assertFalse(GeneiousCli.hasCliArguments(new String[]{"-someFlag", "something=else"}));
        assertTrue(GeneiousCli.hasCliArguments(new String[]{"x", "batchTasks=tasks.json"}));
    }

    @Test
    public void theExceptionFileHoldsTheStackTrace() throws Exception {
        File exceptionFile = temp.newFile();
        GeneiousCli.writeExceptionFile(exceptionFile, new IllegalStateException("task failed"));
        String text = new String(Files.readAllBytes(exceptionFile.toPath()), StandardCharsets.UTF_8);
        // The text begins with the exception's class and message, and it includes frames from this
        // test class, where the exception was made.
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: task failed"));
        assertTrue(text, text.contains("at " + GeneiousCliTest.class.getName()));
    }
}
