package com.nordedex.misc.java;

import com.nordedex.geneious.publicapi.utilities.Execution;

import java.util.Locale;

/**
 * Reads the output of a Java VM that is starting and recognises why it failed: not enough memory for the heap, or a
 * main class it could not find. Lines come from {@link #processLine} or, as an Execution output listener, from both
 * of the process's streams.
 */
public class LaunchErrorParser extends Execution.OutputListener {
    private static final String[] MEMORY_ERRORS = {
            "could not reserve enough space",
            "could not allocate",
            "invalid maximum heap size",
            "insufficient memory for the java runtime",
            "unable to allocate",
            "pthread_create failed",
            "initial heap size set to a larger value than the maximum heap size",
            "too small initial heap",
            "outofmemoryerror"};
    private static final String[] MAIN_CLASS_ERRORS = {
            "could not find or load main class",
            "could not find the main class",
            "noclassdeffounderror"};

    private String errorLine = null;
    private boolean memoryError = false;
    private boolean mainClassError = false;

    public synchronized void processLine(String line) {
        // A VM short of memory often reports a secondary error first (a class it then failed to load), so a memory
        // error found later still wins over a main-class error.
        if (memoryError || line == null) {
            return;
        }
        String lower = line.toLowerCase(Locale.ENGLISH);
        for (String error : MEMORY_ERRORS) {
            if (lower.contains(error)) {
                memoryError = true;
                errorLine = line;
                return;
            }
        }
        for (String error : MAIN_CLASS_ERRORS) {
            if (errorLine == null && lower.contains(error)) {
                mainClassError = true;
                errorLine = line;
                return;
            }
        }
    }

    public void stdoutWritten(String line) {
        processLine(line);
    }

    public void stderrWritten(String line) {
        processLine(line);
    }

    /** The first output line that named a known failure, or null. */
    public synchronized String getErrorLine() {
        return errorLine;
    }

    /**
     * The failure the output named, for a VM that ended with this exit code; null when it exited with 0 or the output
     * named no known failure.
     */
    public synchronized JavaLaunchFailureException exceptionForExitCode(int exitCode) {
        if (exitCode == 0) {
            return null;
        }
        if (memoryError) {
            return new InsufficientMemoryException(exitCode, "Java could not reserve the memory it was given: " + errorLine);
        }
        if (mainClassError) {
            return new CouldNotFindMainClassException(exitCode, "Java could not find the program's main class: " + errorLine);
        }
        return null;
    }
}
