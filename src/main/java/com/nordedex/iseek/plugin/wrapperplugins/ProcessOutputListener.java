/*
 * Collects the stdout and stderr of an external process run through Execution, sending stdout
 * either to a result file or to a memory buffer and always buffering stderr in memory. Each line
 * that is buffered is also shown, with a prefix, in the progress listener's message as a rolling
 * window of the last five lines. Each memory buffer keeps at most 1000 lines. Once the process
 * ends, callers should call closeWriter so the buffered file data is flushed. describeResult
 * builds a summary that reports a stdout write error first, then stderr, then stdout.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Represents the reporting of a wrapper plug-in's process.
 *
 */
class ProcessOutputListener extends Execution.OutputListener {

    /**
     * Null when stdout goes to a result file. The constructor always sets exactly one of
     * stdoutBuffer and stdoutWriter.
     */
    private final OutputBuffer stdoutBuffer;
    private final OutputBuffer stderrBuffer;
    private final BufferedWriter stdoutWriter;
    /**
     * Holds the most recent stdout write failure so describeResult can report it. Later writes are
     * still attempted after a failure.
     */
    private IOException writeError = null;
    /**
     * Rolling window of at most five prefixed lines, filled from both stdout and stderr.
     */
    List<String> recentLines = new LinkedList<String>();
    private final ProgressListener progressListener;
    private final String linePrefix;

    private void reportLine(String line) {
        if (line.contains("index file input.fasta.fai not found")) {
            return;  // no point showing this message to the user.
        }
        recentLines.add(linePrefix + line);
        if (recentLines.size() > 5)
            recentLines.remove(0);  // only keep last 5 lines to stop progress dialog getting too big.

        // Rebuilds the whole message on each call, joining lines with newlines and no trailing
        // newline. For example, A, B and C become "A\nB\nC".
        StringBuilder sb = new StringBuilder();
        for (String recentLine : recentLines) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(recentLine);
        }
        progressListener.setMessage(sb.toString());
    }

    /**
     * resultFile may be null, in which case stdout is buffered. A null progressListener turns off
     * the echo to the progress message. FileWriter replaces any existing file content.
     */
    ProcessOutputListener(File resultFile, ProgressListener progressListener, String linePrefix) throws DocumentOperationException {
        this.progressListener = progressListener;
        this.linePrefix = linePrefix;

        if (resultFile != null) {
            try {
                stdoutWriter =  new BufferedWriter(new FileWriter(resultFile));
            } catch (IOException e) {
                throw new DocumentOperationException("Could not create writer for " + resultFile.getAbsolutePath());
            }
            stdoutBuffer = null;  // we are redirecting to a file
        }
        else {
            stdoutWriter = null;
            stdoutBuffer = new OutputBuffer();
        }
        stderrBuffer = new OutputBuffer();
    }

    public void stdoutWritten(String data) {
        if (stdoutWriter != null) {
            try {
                // Adds a newline after each chunk, so each call becomes one line of the file. A
                // failure is stored instead of thrown.
                stdoutWriter.write(data+"\n");
            } catch (IOException e) {
                writeError = e;
            }
        } else {
            // Some plugins don't print any useful output to stderr so report what is written to stdout
            if(progressListener != null) {
                reportLine(data);
            }
            stdoutBuffer.add(data);
        }
    }

    /**
     * stderr is buffered whether or not a result file is used.
     */
    public void stderrWritten(String data) {
        if(progressListener != null) {
            reportLine(data);
        }
        stderrBuffer.add(data);
    }

    /**
     * Does nothing when stdout was buffered in memory. Without this call, data still held by the
     * BufferedWriter may never reach the file.
     */
    public void closeWriter() throws DocumentOperationException {
        if (stdoutWriter != null) {
            try {
                stdoutWriter.close();
            } catch (IOException e) {
                throw new DocumentOperationException("Could not close stdout", e);
            }
        }
    }

    private class OutputBuffer {
        private LinkedList<String> lines = new LinkedList<String>();

        private boolean truncated = false;

        void add(String string) {
            if(lines.size() >= 1000) {
                //only keep the last 1000 lines
                lines.removeFirst();
                truncated = true;
            }
            lines.add(string);
        }

        String getText() {
            // When lines were dropped, a note giving the kept count (1000) is added on its own
            // line.
            return StringUtilities.join("\n", lines)
                    + (truncated ? "\n" + "(Last " + lines.size() + " lines only" : "");
        }

        boolean isEmpty() {
            return lines.isEmpty();
        }
    }

    public String getStdoutText() {
        if(stdoutBuffer != null) {
            return stdoutBuffer.getText();
        }
        return "";
    }

    /**
     * Picks exactly one message by priority, trimming the buffered text. For example, stderr
     * "warn" plus stdout "done" gives the error block, a blank line, and then the output block.
     */
    String describeResult(String pluginName) {
        if (writeError != null)
            return pluginName + " failed to write to output file. Reason:\n" + writeError.getMessage();
        else if (!stderrBuffer.isEmpty()) {
            String toReturn = pluginName + " reported the following errors:\n" + stderrBuffer.getText().trim();

            if(stdoutBuffer != null && !stdoutBuffer.isEmpty()) {
                toReturn += "\n\nAnd it reported the following output:\n" + stdoutBuffer.getText().trim();
            }
            return toReturn;
        } else if(stdoutBuffer != null && !stdoutBuffer.isEmpty()){
            return pluginName + " reported no errors, but it did report the following output:\n" + stdoutBuffer.getText().trim();
        } else
            return pluginName + " reported no error messages";
    }
}
