package com.nordedex.components;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;

import javax.swing.*;
import java.awt.*;

/**
 * The status line under a document table: the status text of its StatusProvider (in red for an error),
 * an extra message, a busy bar while the provider or the service is busy, the document counts
 * ("2 of 10 selected", "5 of 10 shown" while filtered) and a padlock for read-only services.
 */
public class StatusBar extends JPanel {
    private static final int BUSY = 1;
    private static final int ERROR = 2;

    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel extraLabel = new JLabel();
    private final JLabel countLabel = new JLabel();
    private final JLabel padlockLabel = new JLabel("\uD83D\uDD12");
    private final JProgressBar busyBar = new JProgressBar();
    private StatusProvider statusProvider;
    private boolean serviceBusy;
    private boolean providerBusy;
    private final StatusListener listener = new StatusListener() {
        public void statusChanged(final int status, final String statusText) {
            if (SwingUtilities.isEventDispatchThread()) {
                showStatus(status, statusText);
            } else {
                SwingUtilities.invokeLater(() -> showStatus(status, statusText));
            }
        }
    };

    public StatusBar() {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        padlockLabel.setToolTipText("This database is read-only");
        padlockLabel.setVisible(false);
        busyBar.setIndeterminate(true);
        busyBar.setPreferredSize(new Dimension(60, 12));
        busyBar.setVisible(false);
        extraLabel.setForeground(Color.DARK_GRAY);
        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        west.setOpaque(false);
        west.add(padlockLabel);
        west.add(busyBar);
        west.add(statusLabel);
        west.add(extraLabel);
        add(west, BorderLayout.CENTER);
        add(countLabel, BorderLayout.EAST);
    }

    /** Shows the status of provider from now on (null for none). */
    public void setStatusProvider(StatusProvider provider) {
        if (statusProvider != null) {
            statusProvider.removeStatusListener(listener);
        }
        statusProvider = provider;
        if (provider != null) {
            provider.addStatusListener(listener);
            showStatus(provider.getStatus(), provider.getStatusText());
        } else {
            clearStatus();
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    private void showStatus(int status, String text) {
        statusLabel.setText(text == null || text.isEmpty() ? " " : text);
        statusLabel.setForeground(status == ERROR ? Color.RED : UIManager.getColor("Label.foreground"));
        providerBusy = status == BUSY;
        updateBusy();
    }

    public void clearStatus() {
        showStatus(0, "");
    }

    public String getStatusText() {
        return statusLabel.getText().trim();
    }

    public void setExtraMessage(String message) {
        extraLabel.setText(message == null ? "" : message);
    }

    /** Busy state of the service (shown as well as a busy status of the provider). */
    public void setBusy(boolean busy) {
        serviceBusy = busy;
        updateBusy();
    }

    private void updateBusy() {
        busyBar.setVisible(serviceBusy || providerBusy);
    }

    public void setPadlockVisible(boolean visible) {
        padlockLabel.setVisible(visible);
    }

    /** Shows how many documents are selected, shown (after the filter) and there in all. */
    public void setDocumentCounts(int selected, int filtered, int total) {
        countLabel.setText(formatCounts(selected, filtered, total));
    }

    static String formatCounts(int selected, int filtered, int total) {
        String documents = total == 1 ? " document" : " documents";
        StringBuilder text = new StringBuilder();
        if (filtered != total) {
            text.append(filtered).append(" of ").append(total).append(documents).append(" shown");
        } else {
            text.append(total).append(documents);
        }
        if (selected > 0) {
            text.append(", ").append(selected).append(" selected");
        }
        return text.toString();
    }
}
