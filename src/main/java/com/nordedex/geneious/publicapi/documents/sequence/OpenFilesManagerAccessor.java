package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Keeps the files sequence data is read from open, so they can all be closed at once. */
public class OpenFilesManagerAccessor {
    private static final List<Closeable> openFiles = new ArrayList<Closeable>();

    private OpenFilesManagerAccessor() {
    }

    public static void register(Closeable file) {
        synchronized (openFiles) {
            openFiles.add(file);
        }
    }

    /** Closes every registered file (before the data directory is given up). */
    public static void closeAllOpenFiles() {
        List<Closeable> toClose;
        synchronized (openFiles) {
            toClose = new ArrayList<Closeable>(openFiles);
            openFiles.clear();
        }
        for (Closeable file : toClose) {
            try {
                file.close();
            } catch (IOException e) {
                unnamed.DebugLog.warn("Could not close " + file + ": " + e.getMessage());
            }
        }
    }
}
