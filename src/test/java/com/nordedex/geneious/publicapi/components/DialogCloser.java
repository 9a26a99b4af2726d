package com.nordedex.geneious.publicapi.components;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * For tests: while open, closes every dialog (or every modal one) as soon as it shows, so that no test blocks on
 * one, and keeps the titles of the dialogs it closed.
 */
public final class DialogCloser implements AutoCloseable {
    private final List<String> titles = new CopyOnWriteArrayList<String>();
    private final Thread closer;

    public DialogCloser(final boolean modalOnly) {
        closer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (final Window window : Window.getWindows()) {
                    if (window instanceof Dialog && (!modalOnly || ((Dialog) window).isModal()) && window.isShowing()) {
                        SwingUtilities.invokeLater(() -> {
                            if (window.isShowing()) {
                                titles.add(((Dialog) window).getTitle());
                                window.dispose();
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    /** @return the titles of the dialogs closed so far, in order */
    public List<String> getTitles() {
        return titles;
    }

    @Override
    public void close() {
        closer.interrupt();
    }
}
