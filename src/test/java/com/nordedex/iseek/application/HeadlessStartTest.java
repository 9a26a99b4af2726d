/*
 * Runs the program end to end as a separate java process per call and checks exit statuses, the
 * combined console output and the files the program writes. Each child is pointed at data,
 * settings and home directories inside a per-test temporary folder. runProgram builds the command
 * from the running JVM's own java binary and class path, so the child sees the same classes as the
 * test. The search test needs two runs in order: the first adds a database from a FASTA file, and
 * the second searches it. Both runs share one data location because it is derived from the same
 * temporary root.
 */
package com.nordedex.iseek.application;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.blast.LocalSequenceSearchPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The headless start: ISeekMain given command line arguments installs the licence implementation, starts the
 * services with the outside plugins given by extraPlugins= and runs the command. Each run is the program in its own JVM.
 */
public class HeadlessStartTest {
    /**
     * Root for the child's data, settings and home, and for the input, output and log files; it is
     * new for each test, so tests share no database.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Runs the program with the given arguments on a data location of its own; returns its exit status. */
    private int runProgram(File output, String... args) throws Exception {
        // user.home is pointed at the temporary root so the child reads no settings of the real
        // user; the multicast group is passed through as set here, becoming the string null if
        // unset.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DdataLocation=" + new File(temp.getRoot(), "data"),
                "-DsettingsLocation=" + new File(temp.getRoot(), "settings"),
                "-Duser.home=" + temp.getRoot(),
                "-Diseek.multicastGroup=" + System.getProperty("iseek.multicastGroup"),
                "-cp", System.getProperty("java.class.path"),
                ISeekMain.class.getName()));
        // Program arguments follow the main class name, in the order given.
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and both go to the given file, which is
        // truncated first; the tests read it back as the log.
        Process process = new ProcessBuilder(command).directory(temp.getRoot()).redirectErrorStream(true).redirectOutput(output).start();
        // waitFor with a timeout returns false if the child still runs after 120 seconds; the
        // child is not killed then.
        assertTrue("the program did not stop", process.waitFor(120, TimeUnit.SECONDS));
        // Reached only after the wait succeeded; otherwise the assertion above has already thrown.
        return process.exitValue();
    }

    private static String text(File file) throws Exception {
        // Reads the whole file as UTF-8, for both assertion messages and checks.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File write(String name, String text) throws Exception {
        // Writes UTF-8 text to a file of that name in the temporary root, replacing any earlier
        // contents.
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void withoutALicenseTheCommandLineStopsWithStatus1() throws Exception {
        File output = temp.newFile();
        // cli with -l requires a license, and the fresh settings location holds none, so the child
        // exits with 1.
        assertEquals(1, runProgram(output, "cli", "-l"));
        assertTrue(text(output), text(output).contains("An active license is required for command line use."));
    }

    @Test
    public void aSequenceSearchOfAnOutsidePluginFindsTheDatabaseSequencesSharingWordsWithTheInput() throws Exception {
        // the stand-in of the outside sequence search plugin (stubs/standin/blast), as a plugin folder named after its class
        String extraPlugins = "extraPlugins=" + temp.newFolder(LocalSequenceSearchPlugin.class.getName());
        // Both runs log to this one file; each run's redirect truncates it, so a failure message
        // shows the failing run's output.
        File log = temp.newFile();
        // Read after each run and expected to be empty; it has to exist, since text() throws on a
        // missing file.
        File exception = new File(temp.getRoot(), "exception.txt");
        // Two records: near contains the 4-base words ACGT and TTGG, while far is all G.
        File database = write("database.fasta", ">near\nACGTACGTTTGGCCAA\n>far\nGGGGGGGGGGGGGGGG\n");
        // The first run adds the FASTA file as a nucleotide database named cliTestDatabase; the
        // second run finds it by that name in the shared data location.
        assertEquals(text(log), 0, runProgram(log, extraPlugins, "serviceId=HeadlessGeneiousSequenceDatabases", "addDatabase=cliTestDatabase",
                "databaseType=NUCLEOTIDE", "operationInputFile=" + database, "operationOutputFile=" + new File(temp.getRoot(), "added.geneious"),
                "operationExceptionFile=" + exception));
        assertEquals("", text(exception));

        File query = write("query.fasta", ">first\nACGT\n>second\nTTGG\n");
        // A word size of 4 equals each query's length, so each query is a single word to match.
        File options = write("search.xml", "<options><option name=\"wordSize\">4</option></options>");
        File hits = new File(temp.getRoot(), "hits.geneious");
        assertEquals(text(log), 0, runProgram(log, extraPlugins, "blastProgram=blastn", "database=cliTestDatabase", "operationOptionsFile=" + options,
                "operationInputFile=" + query, "operationOutputFile=" + hits, "operationExceptionFile=" + exception));
        assertEquals("", text(exception));
        Set<String> sequences = new HashSet<String>();
        // The output is gzip-compressed XML; every charSequence element in it carries the text of
        // one returned sequence.
        Element root = new SAXBuilder().build(new GZIPInputStream(new FileInputStream(hits))).getRootElement();
        // A set drops duplicates, so near, hit by both queries, counts once, and far must be
        // absent.
        for (Iterator<?> i = root.getDescendants(new ElementFilter("charSequence")); i.hasNext(); ) {
            sequences.add(((Element) i.next()).getText());
        }
        // both query sequences share a word with "near" only
        assertEquals(Collections.singleton("ACGTACGTTTGGCCAA"), sequences);
    }
}
