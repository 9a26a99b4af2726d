package com.nordedex.geneious.publicapi.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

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

    /** @return the dialog with this title once it shows (waiting up to 5 s), else null */
    public static Dialog awaitShowing(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) return (Dialog) window;
            }
        }
        return null;
    }

    /** @return the first component inside the container of that type that matches, else null */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> matches) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && matches.test(type.cast(child))) return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type, matches) : null;
            if (found != null) return found;
        }
        return null;
    }
}
