/*
 * Builds and shows the non-modal welcome dialog: a data location chooser with a live warning
 * label, an optional usage-tracking opt-in checkbox, and a footer with a privacy link and, when
 * found, a key-server label. The buttons come from LicenseCheck.createLicenseDialog, whose
 * listener records the opt-in choice before passing on to the caller's validation handler. The
 * checkbox is shared through an AtomicReference because it is created after the listener that
 * reads it.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.EditorPage;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;
import com.nordedex.utilities.GeneiousDirectories;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

import unnamed.ProductLinks;

final class WelcomeDialogTask implements Runnable {
    final AtomicReference<JCheckBox> checkBoxWrapper;
    final SimpleListener licenseValidationHandler;
    final Component parent;

    WelcomeDialogTask(AtomicReference<JCheckBox> checkBoxWrapper, SimpleListener licenseValidationHandler, Component parent) {
        this.checkBoxWrapper = checkBoxWrapper;
        this.licenseValidationHandler = licenseValidationHandler;
        this.parent = parent;
    }

    @Override
    public void run() {
        // Plugins are marked announced even in test mode, before the early return.
        EditorPage.setAllPluginsAnnounced();
        if(ISeekFrame.isTesting) {
            return;
        }

        JLabel warningArea = new JLabel("", StandardIcons.warning.getIcons().getIcon16(), JLabel.LEFT);
        warningArea.setIconTextGap(8);
        warningArea.setBorder(new EmptyBorder(0, 20, 0, 0));

        OptionsPanel optionsPanel = new OptionsPanel(true, true);

        // Pre-filled with the current data directory's absolute path; acceptLicense later applies
        // whatever path the selector holds.
        FileSelectionPanel dataLocationSelector = FileSelectionPanel.forDataDirectory(GeneiousDirectories.getDataDirectory().getAbsolutePath());

        // The listener reads the checkbox at click time, not now. If createOptInCheckBox returned
        // null, the tracking preferences are left untouched.
        DialogActionProvider dialogActionProvider = LicenseCheck.createLicenseDialog(dataLocationSelector, new SimpleListener() {
            @Override
            public void objectChanged() {
                if(checkBoxWrapper.get() != null) {
                    UsageTrackingPreferences.setTrackingEnabled(checkBoxWrapper.get().isSelected());
                    UsageTrackingPreferences.markDisplayed();
                }
                licenseValidationHandler.objectChanged();
            }
        });

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(dialogActionProvider.getButtons(), "Welcome to Geneious", parent, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setDefaultButton(dialogActionProvider.getDefaultButton());
        // Non-modal; checkLicense waits by polling licenseCheckRunning rather than on the dialog.
        dialogOptions.setModal(false);
        optionsPanel.addGap();
        optionsPanel.addSpanningComponent(new JLabel("<html>Choose a location to store your data:</html>"));
        dataLocationSelector.setButtonText("Browse...");
        optionsPanel.addSpanningComponent(dataLocationSelector);

        optionsPanel.addSpanningComponent(warningArea);

        // Warns for the starting path, then again on each filename change; each call starts its
        // own background thread.
        LicenseCheck.showDataLocationWarning(warningArea, dataLocationSelector.getText());

        dataLocationSelector.addFilenameChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                LicenseCheck.showDataLocationWarning(warningArea, dataLocationSelector.getText());
            }
        });

        optionsPanel.addGap();

        checkBoxWrapper.set(UsageTrackingPreferences.createOptInCheckBox());
        if(checkBoxWrapper.get() != null) {
            optionsPanel.addSpanningComponent(checkBoxWrapper.get());
            optionsPanel.addGap();
        }

        JComponent keyServerLabel = LicenseCheck.createKeyServerLabel();

        // The privacy link URL comes from ProductLinks; the key-server label is added only when
        // createKeyServerLabel returned one.
        GTextPane privacyPolicyPane = GTextPane.createHtmlPane("<html><font size=-1>" + "<a href=\"" + ProductLinks.get().getUrl("PRIVACY") + "\">Privacy Policy</a></font></html>");
        JPanel footerPanel = new JPanel();
        footerPanel.add(privacyPolicyPane);
        if(keyServerLabel != null) {
            footerPanel.add(keyServerLabel);
        }

        Dialogs.showDialog(dialogOptions, optionsPanel, footerPanel);
    }

}
