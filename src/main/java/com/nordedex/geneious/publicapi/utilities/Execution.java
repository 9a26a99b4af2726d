package com.nordedex.geneious.publicapi.utilities;

import jebl.util.Cancelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Runs an external command, passes each line it writes to an OutputListener, and kills it when the Cancelable is
 * cancelled.
 */
public class Execution {

    /**
     * Receives the output of the command line by line (without the line ending). Called on the reading threads, one
     * line at a time.
     */
    public static abstract class OutputListener {
        public void stdoutWritten(String line) {
        }

        public void stderrWritten(String line) {
        }
    }

    private final String[] command;
    private final Cancelable cancelable;
    private final OutputListener outputListener;
    private final String input;
    private final boolean echoOutput;
    private String workingDirectory = null;

    /**
     * @param command the program and its arguments
     * @param cancelable when it reports cancelled, the process is killed
     * @param outputListener receives the output lines; may be null
     * @param input text written to the command's standard input (then closed); null or "" writes nothing
     * @param echoOutput also copy the output to this process's stdout and stderr
     */
    public Execution(String[] command, Cancelable cancelable, OutputListener outputListener, String input, boolean echoOutput) {
        this.command = command.clone();
        this.cancelable = cancelable;
        this.outputListener = outputListener == null ? new OutputListener() {
        } : outputListener;
        this.input = input;
        this.echoOutput = echoOutput;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public int execute() throws IOException, InterruptedException {
        return execute(Collections.<String, String>emptyMap());
    }

    /**
     * Runs the command with these environment variables added to (or replacing) the inherited ones, and waits.
     *
     * @return the exit code; -1 when it was cancelled
     */
    public int execute(Map<String, String> environment) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        final Process process = builder.start();
        Thread stdout = pump(process.getInputStream(), true);
        Thread stderr = pump(process.getErrorStream(), false);
        OutputStream stdin = process.getOutputStream();
        try {
            if (input != null && !input.isEmpty()) {
                stdin.write(input.getBytes(Charset.defaultCharset()));
            }
        } catch (IOException ignored) {
            // the command does not read its input
        } finally {
            GeneralUtilities.attemptClose(stdin);
        }
        try {
            while (!process.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                if (cancelable != null && cancelable.isCanceled()) {
                    process.destroy();
                    if (!process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                    stdout.join(1000);
                    stderr.join(1000);
                    return -1;
                }
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw e;
        }
        stdout.join();
        stderr.join();
        return process.exitValue();
    }

    private Thread pump(final InputStream stream, final boolean isStdout) {
        Thread thread = new Thread("Execution " + (isStdout ? "stdout" : "stderr") + " of " + command[0]) {
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (echoOutput) {
                            (isStdout ? System.out : System.err).println(line);
                        }
                        // one line at a time: the listener is not called by both reading threads at once
                        synchronized (outputListener) {
                            if (isStdout) {
                                outputListener.stdoutWritten(line);
                            } else {
                                outputListener.stderrWritten(line);
                            }
                        }
                    }
                } catch (IOException ignored) {
                    // the stream closes when the process is killed
                } finally {
                    GeneralUtilities.attemptClose(reader);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
