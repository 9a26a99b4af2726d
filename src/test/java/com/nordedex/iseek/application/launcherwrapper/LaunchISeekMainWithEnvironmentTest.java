/*
 * Tests the launcher through launchInfo, which describes a child JVM running the main class with
 * this JVM's java binary, class path and environment and a single heap option. Tests either launch
 * that child, inspect the command it would build, or drive a named pipe directly. The pipe test
 * joins FilePipeWriter and FileMessageReader over a FIFO made by the launcher and checks which
 * messages arrive, and in what order.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.misc.java.InsufficientMemoryException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The launcher starts the program in a child VM and hands it files over a named pipe.
 */
public class LaunchISeekMainWithEnvironmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Program arguments go through LaunchArguments.split; the heap option sits in a mutable list
     * and the environment is a copied map.
     */
    private static LaunchISeekMainWithEnvironment.GeneiousLaunchInfo launchInfo(String maxHeap, String... programArgs) {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new LaunchISeekMainWithEnvironment.GeneiousLaunchInfo(java, "com.nordedex.iseek.application.ISeekMain",
                LaunchArguments.split(Arrays.asList(programArgs)), System.getProperty("java.class.path"),
                new ArrayList<String>(Collections.singletonList(maxHeap)), null, new HashMap<String, String>(System.getenv()));
    }

    @Test
    public void childRunsAndItsStatusIsReturnedOrItsLackOfMemoryReported() throws Exception {
        // The child prints its user home and exits; the output has to start with this JVM's
        // user.home.
        LaunchISeekMainWithEnvironment.RunResult result = launchInfo("-Xmx300M", "-doThisAction:PrintUserHomeAndExit").launch();
        assertEquals(0, result.exitCode);
        assertTrue(result.standardOut.toString(), result.standardOut.toString().startsWith("UserHome=" + System.getProperty("user.home")));
        try {
            // A heap far beyond the machine keeps the child from starting, and launch has to
            // report that as InsufficientMemoryException rather than return a status.
            launchInfo("-Xmx200000000M").launch();
            fail("a 190 TB heap must not start");
        } catch (InsufficientMemoryException expected) {
        }
    }

    /** A launch retried after a memory failure gives the child only the new pipe, not also the deleted one. */
    @Test
    public void aRetriedLaunchPassesOnlyItsOwnPipe() throws Exception {
        // Runs only on Linux; elsewhere the test is skipped.
        Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
        LaunchISeekMainWithEnvironment.GeneiousLaunchInfo info = launchInfo("-Xmx300M");
        for (int attempt = 0; attempt < 2; attempt++) {
            // createProcessBuilder runs twice on the same info, as a retry would, and each command
            // must carry exactly one -linuxNamedPipe= argument.
            LaunchISeekMainWithEnvironment.GeneiousLaunchInfo.ProcessLaunch launch = info.createProcessBuilder();
            // The pipe file is deleted, as after a failed attempt, before the next builder is
            // made.
            launch.pipeFile.delete();
            int pipes = 0;
            for (String arg : launch.builder.command()) {
                if (arg.startsWith("-linuxNamedPipe=")) {
                    pipes++;
                }
            }
            assertEquals(launch.builder.command().toString(), 1, pipes);
        }
    }

    @Test
    public void openFileRequestsCrossTheNamedPipe() throws Exception {
        // Skipped on Windows; the test needs a FIFO file.
        Assume.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        File fifo = new File(folder.getRoot(), "pipe");
        LaunchISeekMainWithEnvironment.createFifo(fifo);
        FilePipeWriter writer = new FilePipeWriter(fifo);
        // Started before the reader opens the FIFO, since opening one end of a FIFO blocks until
        // the other end is opened.
        writer.startConnectionThread();
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        FileMessageReader reader = new FileMessageReader(fifo) {
            @Override
            protected void dispatchMessage(String message) {
                received.add(message);
            }
        };
        reader.start();
        // The argument is a command-line-style string: the quoted path with a space becomes one
        // OpenFile message without its quotes.
        writer.startupPerformed("\"/data/a b.fasta\"");
        writer.requestFileOpen("/data/c.fasta");
        // Closing the stream ends the reader's input, so its thread finishes and join returns
        // within the 10-second limit.
        writer.getStream().close();
        reader.join(10000);
        assertEquals(Arrays.asList("OpenFile:/data/a b.fasta", "OpenFile:/data/c.fasta"), received);
    }
}
