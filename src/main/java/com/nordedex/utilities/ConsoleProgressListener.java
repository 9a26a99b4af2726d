package com.nordedex.utilities;

import jebl.util.ProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Shows progress on a console: messages as lines and the progress in whole percent when it changes. Typing "cancel"
 * (and Enter) on the input cancels.
 */
public class ConsoleProgressListener extends ProgressListener {
    private final PrintStream out;
    private String lastMessage = null;
    private int lastPercent = -1;
    private volatile boolean canceled = false;

    public ConsoleProgressListener(PrintStream out, InputStream in) {
        this.out = out;
        if (in != null) {
            // The input is read on its own thread: a task asking isCanceled never waits for input (a line
            // not yet ended, or another reader of the same stream holding it).
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Thread thread = new Thread("Console cancel reader") {
                public void run() {
                    readUntilCancel(reader);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void readUntilCancel(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().equalsIgnoreCase("cancel")) {
                    canceled = true;
                    out.println("Canceling...");
                    return;
                }
            }
        } catch (IOException e) {
            // no console input
        }
    }

    protected synchronized void _setProgress(double fractionCompleted) {
        int percent = (int) Math.floor(fractionCompleted * 100);
        if (percent != lastPercent) {
            lastPercent = percent;
            out.println(percent + "%");
        }
    }

    protected synchronized void _setMessage(String message) {
        if (message != null && !message.isEmpty() && !message.equals(lastMessage)) {
            lastMessage = message;
            out.println(message);
        }
    }

    protected void _setIndeterminateProgress() {
    }

    public boolean isCanceled() {
        return canceled;
    }
}
