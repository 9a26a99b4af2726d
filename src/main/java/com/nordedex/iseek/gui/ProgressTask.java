package com.nordedex.iseek.gui;

import jebl.util.ProgressListener;
import org.virion.jam.panels.StatusProvider;

/**
 * Progress of a background job shown in a status bar: show() puts the status into its busy state,
 * messages and progress appear as the status text, and completion (setComplete) or cancel() returns
 * it to idle. The job reports its outcome through finished(success).
 */
public abstract class ProgressTask extends ProgressListener {
    private static final int IDLE = 0;
    private static final int BUSY = 1;

    private final StatusProvider statusProvider;
    private volatile String message = "";
    private volatile boolean canceled;

    public ProgressTask(StatusProvider statusProvider) {
        this.statusProvider = statusProvider;
    }

    /** Told when the job has ended, successfully or not. */
    public abstract void finished(boolean success);

    public void show() {
        statusProvider.fireStatusChanged(BUSY, message);
    }

    protected void _setMessage(String message) {
        this.message = message == null ? "" : message;
        statusProvider.fireStatusChanged(BUSY, this.message);
    }

    protected void _setProgress(double fractionCompleted) {
        if (fractionCompleted >= 1.0) {
            statusProvider.fireStatusChanged(IDLE, "");
        } else {
            statusProvider.fireStatusChanged(BUSY, message + " " + (int) Math.round(fractionCompleted * 100) + "%");
        }
    }

    protected void _setIndeterminateProgress() {
        statusProvider.fireStatusChanged(BUSY, message);
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Asks the job to stop, and returns the status to idle. */
    public void cancel() {
        canceled = true;
        statusProvider.fireStatusChanged(IDLE, "");
    }
}
