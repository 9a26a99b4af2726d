/*
 * Works out, off the calling thread, whether a data location path lies on a network drive or
 * inside a folder of a sync service that DriveDetection reports, then shows or hides a warning
 * label to match. The drive checks run in run() on this thread. The label change is passed to
 * ThreadUtilities.invokeNowOrLater, so the Swing work stays apart from the slow file-system
 * probes.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencesPanel;
import com.nordedex.utilities.DriveDetection;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JLabel;

final class DataLocationWarningThread extends Thread {
    final String path;
    final JLabel label;

    DataLocationWarningThread(String name, String dataLocation, JLabel warningArea) {
        super(name);
        this.path = dataLocation;
        this.label = warningArea;
    }

    @Override
    public void run() {
        final File dataLocFile = new File(path);
        final String locationDescription;
        final String warningText;
        // A network drive takes priority over a sync folder. When neither applies, both the
        // description and the text stay null, which hides the label below.
        if (DriveDetection.isNetworkDrive(dataLocFile)) {
            locationDescription = "on a network drive";
            warningText = GeneralPreferencesPanel.dataLocationWarning(null, true);
        } else {
            String special = DriveDetection.getSyncServiceName(dataLocFile);
            if (special != null) {
                warningText = GeneralPreferencesPanel.dataLocationWarning(special, true);
                locationDescription = "in a " + special + " folder";
            } else {
                locationDescription = null;
                warningText = null;
            }
        }
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                boolean needsPack;
                if (locationDescription != null) {
                    String labelText = "<html>" + "Data location appears to be " + locationDescription + "." +
                            "<br>" + "This " + warningText + "</html>";
                    label.setText(labelText);
                    // The window is re-packed only when visibility flips, so it grows or shrinks
                    // to fit. A label that was already visible and still warns just changes its
                    // text, with no resize.
                    needsPack = !label.isVisible();
                    label.setVisible(true);
                } else {
                    needsPack = label.isVisible();
                    label.setVisible(false);
                }
                if (needsPack) {
                    Container topLevel = label.getTopLevelAncestor();
                    if (topLevel instanceof Window) {
                        ((Window)topLevel).pack();
                    }
                }
            }
        });
    }
}
