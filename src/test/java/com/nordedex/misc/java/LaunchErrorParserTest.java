/*
 * Feeds LaunchErrorParser the output of a failed VM: processLine for each output line and
 * stderrWritten for error text. exceptionForExitCode then picks the failure type. The tests cover
 * a heap that cannot be reserved, a missing main class, a thread-start failure that follows a
 * class error, and compressed class space. Exit code 0 and output the parser does not recognise
 * give null.
 */
package com.nordedex.misc.java;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchErrorParserTest {
    @Test
    public void recognisesWhyTheVmFailed() {
        LaunchErrorParser memory = new LaunchErrorParser();
        memory.processLine("Error occurred during initialization of VM");
        // The heap message arrives through stderrWritten and is the one kept as the error line.
        memory.stderrWritten("Could not reserve enough space for 4194304KB object heap");
        JavaLaunchFailureException e = memory.exceptionForExitCode(1);
        assertTrue(e instanceof InsufficientMemoryException);
        // The exit code passed in is carried on the exception as its error code.
        assertEquals(1, e.getErrorCode());
        assertEquals("Could not reserve enough space for 4194304KB object heap", memory.getErrorLine());

        LaunchErrorParser mainClass = new LaunchErrorParser();
        mainClass.processLine("Error: Could not find or load main class com.example.Main");
        assertTrue(mainClass.exceptionForExitCode(1) instanceof CouldNotFindMainClassException);
    }

    @Test
    public void memoryErrorAfterASecondaryClassErrorStillCountsAsMemory() {
        LaunchErrorParser parser = new LaunchErrorParser();
        parser.processLine("Exception: java.lang.NoClassDefFoundError thrown from the UncaughtExceptionHandler in thread \"main\"");
        // The later thread-creation failure decides the type, even though a class error line came
        // first.
        parser.processLine("[0.2s][warning][os,thread] Failed to start thread \"GC Thread#2\" - pthread_create failed (EAGAIN)");
        assertTrue(parser.exceptionForExitCode(1) instanceof InsufficientMemoryException);

        LaunchErrorParser classSpace = new LaunchErrorParser();
        classSpace.processLine("Could not allocate compressed class space: 1073741824 bytes");
        assertTrue(classSpace.exceptionForExitCode(1) instanceof InsufficientMemoryException);
    }

    @Test
    public void noFailureForCleanExitOrUnknownOutput() {
        LaunchErrorParser parser = new LaunchErrorParser();
        parser.processLine("Could not reserve enough space for object heap");
        // Exit code 0 gives null even after a memory message was seen.
        assertNull(parser.exceptionForExitCode(0));

        LaunchErrorParser other = new LaunchErrorParser();
        other.processLine("Segmentation fault");
        // Exit code 139 with output that matches no known failure also gives null.
        assertNull(other.exceptionForExitCode(139));
    }
}
