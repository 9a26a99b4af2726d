package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a KeyServer message. When the dialog offers the choice and the user ticks it, KeyServer is no
 * longer tried at start (the preferred licensing method becomes {@link LicensingMethod#Geneious}).
 */
final class KeyServerStartThread extends Thread {
    private final String message;
    private final Dialogs.DialogOptions options;
    private final JCheckBox shownCheckBox;
    private final JCheckBox checkBox;

    /**
     * @param shownCheckBox the check box shown in the dialog, or null to show none
     * @param checkBox the check box whose state decides
     */
    KeyServerStartThread(String message, Dialogs.DialogOptions options, JCheckBox shownCheckBox, JCheckBox checkBox) {
        super("KeyServer message");
        this.message = message;
        this.options = options;
        this.shownCheckBox = shownCheckBox;
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("<html>" + message.replace("\n", "<br>") + "</html>"), BorderLayout.CENTER);
        if (shownCheckBox != null) {
            panel.add(shownCheckBox, BorderLayout.SOUTH);
        }
        Dialogs.showDialog(options, panel);
        if (shownCheckBox != null && checkBox.isSelected()) {
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        }
    }
}
