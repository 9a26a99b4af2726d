package com.nordedex.components;

import jebl.util.ProgressListener;

import javax.swing.*;
import java.awt.*;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A modal "please wait" window with a message and a busy bar. Shown with setVisible(true) it blocks
 * its caller (the event queue keeps running) until another thread hides it. executeTask and the
 * Runnable constructor run a task on a background thread while the window shows, and close it when
 * the task ends; off the event dispatch thread the task simply runs on the calling thread.
 */
public class DelayDialog extends JDialog {
    private static final long SHOW_AFTER_MILLIS = 300;

    public DelayDialog(Window owner, String message) {
        super(owner, "Please Wait", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setFont(UIManager.getFont("Label.font"));
        content.add(text, BorderLayout.CENTER);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        content.add(bar, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Runs task on a background thread and shows the window (from the event dispatch thread) until it
     * has finished. showAtOnce shows the window straight away instead of after a short delay.
     */
    public DelayDialog(Window owner, Runnable task, String message, boolean showAtOnce) {
        this(owner, message);
        runWhileShowing(this, task, showAtOnce ? 0 : SHOW_AFTER_MILLIS);
    }

    /** Runs task while a DelayDialog with the message shows; returns when the task has finished. */
    public static void executeTask(Component parent, String message, Runnable task) {
        if (!SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
            task.run();
            return;
        }
        Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        runWhileShowing(new DelayDialog(owner, message), task, SHOW_AFTER_MILLIS);
    }

    /**
     * Runs task (given a progress listener that reports nothing) while a DelayDialog shows and returns
     * its result. With rethrow, an exception of the task is thrown on as a RuntimeException; otherwise
     * it is printed and null returned.
     */
    public static <T> T executeTask(Component parent, String message, final ProgressTask<T> task, boolean rethrow) {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        executeTask(parent, message, new Runnable() {
            public void run() {
                try {
                    result.set(task.call(ProgressListener.EMPTY));
                } catch (Exception e) {
                    error.set(e);
                }
            }
        });
        if (error.get() != null) {
            if (rethrow) {
                throw error.get() instanceof RuntimeException ? (RuntimeException) error.get() : new RuntimeException(error.get());
            }
            error.get().printStackTrace();
            return null;
        }
        return result.get();
    }

    private static void runWhileShowing(final DelayDialog dialog, final Runnable task, long showAfterMillis) {
        final Object lock = new Object();
        final boolean[] done = {false};
        Thread worker = new Thread("DelayDialog: " + dialog.getTitle()) {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                    SwingUtilities.invokeLater(() -> {
                        dialog.setVisible(false);
                        dialog.dispose();
                    });
                }
            }
        };
        worker.start();
        synchronized (lock) {
            if (!done[0] && showAfterMillis > 0) {
                try {
                    lock.wait(showAfterMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (done[0]) {
                dialog.dispose();
                return;
            }
        }
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.setVisible(true);
        } else {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
