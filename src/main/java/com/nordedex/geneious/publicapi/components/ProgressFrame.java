/*
 * Shows a delayed, modeless progress dialog for a task on another thread and passes the task's
 * progress, message and cancellation to it. The task thread calls the ProgressListener hooks. Each
 * hook stores its value in a volatile field and queues the Swing change through onEdt, so the
 * widgets are touched only on the event dispatch thread. A one-shot daemon timer posts
 * showIfStillRunning. createWindow builds the dialog from whatever the fields hold at that moment,
 * so updates made before it shows are not lost. cancel and full progress both end in finish, which
 * sets complete, stops the timer and disposes the window; headless, no timer or window is made.
 */
package com.nordedex.geneious.publicapi.components;

import jebl.util.ProgressListener;
import org.virion.jam.util.SimpleListener;

import javax.swing.*;
import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A progress window for a long task run on another thread: a message, a progress bar and a Cancel
 * button. It appears only if the task still runs after the delay (1 second by default), and goes away
 * on setComplete. Cancel (or closing the window) makes isCanceled true; the task polls it.
 * May be used from any thread.
 */
public class ProgressFrame extends ProgressListener {
    private static final long DEFAULT_DELAY_MILLIS = 1000;

    private final String title;
    private final Component owner;
    private volatile boolean canceled;
    private volatile boolean complete;
    private volatile boolean cancelable;
    private volatile String message;
    /**
     * A negative value means indeterminate; createWindow turns it into an indeterminate bar and a
     * value of 0 to 1 into a bar position.
     */
    private volatile double progress = -1;
    private volatile String cancelButtonLabel = "Cancel";
    private JDialog window;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;
    private JPanel buttonPanel;
    private final Timer timer;

    public ProgressFrame(String title, String message) {
        this(title, message, null);
    }

    public ProgressFrame(String title, String message, Component owner) {
        this(title, message, DEFAULT_DELAY_MILLIS, true, owner);
    }

    /**
     * @param delayMillis how long the task may run before the window shows
     * @param cancelable  whether the window has a Cancel button
     */
    public ProgressFrame(String title, String message, long delayMillis, boolean cancelable, Component owner) {
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.owner = owner;
        // Headless, the timer stays null and onEdt skips every UI step, so only the canceled and
        // complete flags do anything.
        if (GraphicsEnvironment.isHeadless()) {
            timer = null;
            return;
        }
        // A daemon thread, so a pending show never keeps the JVM alive; the task runs once, after
        // max(0, delayMillis), so a delay of -5 becomes 0.
        timer = new Timer("ProgressFrame " + title, true);
        timer.schedule(new TimerTask() {
            public void run() {
                // The still-running check and the window creation happen on the event dispatch
                // thread, not on the timer thread.
                SwingUtilities.invokeLater(ProgressFrame.this::showIfStillRunning);
            }
        }, Math.max(0, delayMillis));
    }

    private synchronized JDialog createWindow() {
        // The window is made at most once, although both the timer and addFeedbackAction can reach
        // here.
        if (window != null) {
            return window;
        }
        Window ownerWindow = owner == null ? null : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        window = new JDialog(ownerWindow, title, Dialog.ModalityType.MODELESS);
        // Closing goes only to the listener below, so with cancelable false the close box does
        // nothing and the window stays.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (ProgressFrame.this.cancelable) {
                    cancel();
                }
            }
        });
        messageLabel = new JLabel(message == null || message.isEmpty() ? " " : message);
        // A scale of 0 to 1000 gives tenths of a percent: a fraction of 0.4237 becomes value 424.
        progressBar = new JProgressBar(0, 1000);
        double initialProgress = progress;
        progressBar.setIndeterminate(initialProgress < 0);
        if (initialProgress >= 0) {
            progressBar.setValue((int) Math.round(initialProgress * 1000));
        }
        progressBar.setPreferredSize(new Dimension(320, progressBar.getPreferredSize().height));
        cancelButton = new JButton(cancelButtonLabel);
        cancelButton.setVisible(cancelable);
        cancelButton.addActionListener(e -> cancel());
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttonPanel.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        window.setContentPane(content);
        window.pack();
        window.setLocationRelativeTo(ownerWindow);
        return window;
    }

    private void showIfStillRunning() {
        // A task that finished or was canceled before the delay ran out never shows a window.
        if (!complete && !canceled) {
            createWindow().setVisible(true);
        }
    }

    /** The progress window (made now if it has not shown yet). */
    public Window getWindow() {
        // On the EDT or headless the call is direct; from another thread it blocks until the EDT
        // has made the window, and any failure there is rethrown as a RuntimeException.
        if (SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
            return GraphicsEnvironment.isHeadless() ? null : createWindow();
        }
        final JDialog[] result = new JDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = createWindow());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result[0];
    }

    protected void _setProgress(double fractionCompleted) {
        // Stored first so that a window made later starts at this value.
        progress = fractionCompleted;
        onEdt(() -> {
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setValue((int) Math.round(fractionCompleted * 1000));
            }
        });
        // Reaching 1.0 or more closes the window as a cancel does, but isCanceled stays false.
        if (fractionCompleted >= 1.0) {
            finish();
        }
    }

    protected void _setMessage(String message) {
        this.message = message;
        onEdt(() -> {
            if (messageLabel != null) {
                messageLabel.setText(message == null || message.isEmpty() ? " " : message);
            }
        });
    }

    protected void _setIndeterminateProgress() {
        progress = -1;
        onEdt(() -> {
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        });
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Cancels the task: isCanceled becomes true and the window goes away. */
    public void cancel() {
        canceled = true;
        finish();
    }

    public void setCancelable(boolean cancelable) {
        // Kept in the field too, so a window not yet made picks the setting up when it is built.
        this.cancelable = cancelable;
        onEdt(() -> {
            if (cancelButton != null) {
                cancelButton.setVisible(cancelable);
            }
        });
    }

    public void setCancelButtonLabel(String label) {
        // Kept in the field so a window built later gets this label.
        this.cancelButtonLabel = label;
        onEdt(() -> {
            if (cancelButton != null) {
                cancelButton.setText(label);
            }
        });
    }

    /** Adds a button beside Cancel that tells listener when pressed (e.g. "Hide"). */
    public void addFeedbackAction(String label, SimpleListener listener) {
        onEdt(() -> {
            // Builds the window without showing it, so the button already exists when the timer
            // later shows it.
            createWindow();
            JButton button = new JButton(label);
            button.addActionListener(e -> listener.objectChanged());
            // Index 0 puts the new button to the left of Cancel in the right-aligned row.
            buttonPanel.add(button, 0);
            window.pack();
        });
    }

    private void finish() {
        // complete is set before the timer stops, so a show the timer already queued finds it and
        // does nothing.
        complete = true;
        if (timer != null) {
            // Drops a show that is still pending and ends the timer thread.
            timer.cancel();
        }
        onEdt(() -> {
            if (window != null) {
                window.dispose();
            }
        });
    }

    private static void onEdt(Runnable r) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // Already on the EDT, so the change runs now and keeps the order of calls made there.
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
