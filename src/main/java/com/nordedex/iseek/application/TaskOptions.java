package com.nordedex.iseek.application;

/**
 * How a long task is shown: its progress title and whether the user may send it to the
 * background while it runs.
 */
public class TaskOptions {
    private boolean runInBackground = false;
    private String title = "Working";

    public TaskOptions setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
        return this;
    }

    public TaskOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    String getTitle() {
        return title;
    }
}
