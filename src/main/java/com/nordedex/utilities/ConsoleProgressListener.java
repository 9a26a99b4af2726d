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
    private final InputStream in;
    private final BufferedReader reader;
    private String lastMessage = null;
    private int lastPercent = -1;
    private boolean canceled = false;

    public ConsoleProgressListener(PrintStream out, InputStream in) {
        this.out = out;
        this.in = in;
        this.reader = in == null ? null : new BufferedReader(new InputStreamReader(in));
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

    public synchronized boolean isCanceled() {
        if (canceled || reader == null) {
            return canceled;
        }
        try {
            while (in.available() > 0) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.trim().equalsIgnoreCase("cancel")) {
                    canceled = true;
                    out.println("Canceling...");
                    break;
                }
            }
        } catch (IOException e) {
            // no console input
        }
        return canceled;
    }
}
