package com.nordedex.iseek.doctable;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;

import javax.swing.*;
import java.awt.*;

/**
 * Stands in for the document table while it has no rows to show: a centred message, with a busy bar
 * while busy. A message set here (e.g. "No documents match filter") shows before the status text of
 * the status providers added (e.g. "Searching...").
 */
public class StatusPanel extends JPanel {
    private static final int BUSY = 1;

    private final JLabel messageLabel = new JLabel("", SwingConstants.CENTER);
    private final JProgressBar busyBar = new JProgressBar();
    private String ownMessage;
    private boolean ownBusy;
    private String providerMessage;
    private boolean providerBusy;

    private final StatusListener providerListener = new StatusListener() {
        public void statusChanged(final int status, final String statusText) {
            SwingUtilities.invokeLater(() -> {
                providerMessage = statusText;
                providerBusy = status == BUSY;
                update();
            });
        }
    };

    public StatusPanel() {
        super(new GridBagLayout());
        setBackground(Color.WHITE);
        messageLabel.setForeground(Color.GRAY);
        busyBar.setIndeterminate(true);
        busyBar.setVisible(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        add(messageLabel, c);
        c.gridy = 1;
        c.insets = new Insets(6, 0, 0, 0);
        add(busyBar, c);
    }

    /** Shows the status of provider (its text and busy state) from now on. */
    public void addStatusProvider(StatusProvider provider) {
        provider.addStatusListener(providerListener);
        providerListener.statusChanged(provider.getStatus(), provider.getStatusText());
    }

    /** Shows text (with a busy bar when busy) in place of the providers' status. */
    public void setStatus(boolean busy, String text) {
        ownMessage = text;
        ownBusy = busy;
        update();
    }

    public void clearStatus() {
        ownMessage = null;
        ownBusy = false;
        update();
    }

    public void clearStatusProviderStatus() {
        providerMessage = null;
        providerBusy = false;
        update();
    }

    public String getMessage() {
        return messageLabel.getText();
    }

    private void update() {
        boolean own = ownMessage != null;
        String text = own ? ownMessage : providerMessage;
        messageLabel.setText(text == null ? "" : text);
        busyBar.setVisible(own ? ownBusy : providerBusy);
        revalidate();
        repaint();
    }
}
