/*
 * Carries out a data directory change on a worker thread once the main frame has shut down;
 * moveDataDirectory hands it to tryShutdown along with a shared error reference, success flag and
 * progress dialog. It waits for the dialog to show and gives up if shutdown reported an error.
 * Then, by strategy, it moves or copies the old directory into the new one, or copies just the
 * user preferences file, and calls changeDatabaseLocation to switch and relock. On every exit it
 * hides the dialog and restarts the main frame.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.DataDirectoryLocker;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.EdtUtilities;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

final class DataMoveTask implements Runnable {

    final DelayDialog dialog;
    /**
     * Filled by the shutdown attempt; a non-null value is shown as the message and the move is
     * abandoned.
     */
    final AtomicReference errorReference;
    /**
     * Shared with moveDataDirectory, which starts it at true and reads it after the progress
     * dialog's setVisible returns; each failure path sets it false.
     */
    final AtomicBoolean success;
    final File newDir;
    final File oldDir;
    final JDialog owner;
    final GeneralPreferencesPanel.DataMoveStrategy strategy;

    DataMoveTask(DelayDialog dialog, AtomicReference errorReference, AtomicBoolean success, File newDir, File oldDir, JDialog owner, GeneralPreferencesPanel.DataMoveStrategy strategy) {
        this.dialog = dialog;
        this.errorReference = errorReference;
        this.success = success;
        this.newDir = newDir;
        this.oldDir = oldDir;
        this.owner = owner;
        this.strategy = strategy;
    }

    @Override
    public void run() {
        // Must run off the event thread: it sleeps, copies files and waits for a dialog that the
        // event thread shows.
        EdtUtilities.assertNotEventDispatchThread();

        // Poll every 50 ms until the progress dialog is up, so the hide queued in the finally
        // block cannot run before the show and leave the dialog open.
        while (!dialog.isVisible()) {
            ThreadUtilities.sleep(50);
        }

        // The whole move holds this monitor, so other code synchronizing on the same marker waits
        // until it finishes.
        synchronized(PluginManager.getPluginClassMarker()) {

            try {
                if (errorReference.get() != null) {
                    success.set(false);
                    Dialogs.showMessageDialog((String) errorReference.get(), "Could not Move Data Directory");
                    return;
                }

                File newUserPreferences = new File(newDir, "user_preferences.xml");
                // The lock file carried over with the old directory's contents; it is deleted once
                // the copy or move is done.
                File newLockFile = new File(newDir, "application.lock");
                File oldUserPreferences = new File(oldDir, "user_preferences.xml");

                try {
                    // Pending preference changes are written before any files are copied; a flush
                    // failure is only printed.
                    Preferences.userRoot().flush();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
                // A null listing means the new directory can't be read, and the move is abandoned.
                File[] files = newDir.listFiles();
                if (files == null) {
                    success.set(false);
                    Dialogs.showMessageDialog("An error occurred writing to the new data directory.", "Copy failed", owner, Dialogs.DialogIcon.ERROR);
                    return;
                }
                if (strategy == GeneralPreferencesPanel.DataMoveStrategy.copyCurrentData || strategy == GeneralPreferencesPanel.DataMoveStrategy.moveCurrentData) {
                    // With no old directory nothing is copied and control falls through to
                    // changeDatabaseLocation; a non-empty target throws, though the finally block
                    // still restarts the frame.
                    if (!oldDir.exists()) {
                        // Nothing to do
                    } else if (files.length > 0 ) {
                        throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");

                    } else {
                        try {
                            // The old directory's lock is released before its files are moved or
                            // copied.
                            DataDirectoryLocker.releaseDataDirectory();
                            if(strategy == GeneralPreferencesPanel.DataMoveStrategy.moveCurrentData) {
                                // The empty target is deleted so the rename can take its name; if
                                // renaming fails, the data is copied and the old directory deleted
                                // instead.
                                newDir.delete();
                                if(!oldDir.renameTo(newDir)) {
                                    DebugLog.warning("Can't rename '" + oldDir + "' to '" + newDir + "'. Doing copy and delete instead...");
                                    FileUtilities.copyDirectory(oldDir, newDir, false, ProgressListener.EMPTY);
                                    FileUtilities.deleteDirectory(oldDir, ProgressListener.EMPTY);
                                }
                            }
                            else {
                                FileUtilities.copyDirectory(oldDir, newDir, false, ProgressListener.EMPTY);
                            }
                            newLockFile.delete();
                        } catch (IOException e) {
                            // Any copy or delete failure ends the task with success false after an
                            // error dialog.
                            success.set(false);
                            Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed", owner, Dialogs.DialogIcon.ERROR);
                            return;
                        }
                    }
                } else if (strategy == GeneralPreferencesPanel.DataMoveStrategy.createEmptyData && oldDir.exists()) {
                    // The new directory may hold at most the marker file: an empty listing or a
                    // lone marker passes, while the marker plus any other file throws.
                    if (files.length > 1 || (files.length == 1 && !files[0].equals(GeneiousDirectories.getMarkerFile(newDir)))) {
                        throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                    } else {
                        //copy the preferences
                        try {
                            // Only the preferences file is copied, and the copy fails if the
                            // target already exists.
                            FileUtilities.copyFile(oldUserPreferences, newUserPreferences, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                        } catch (IOException e) {
                            success.set(false);
                            String message = e.getMessage();
                            // A message containing "access is denied" in any case is swapped for
                            // advice to choose another location.
                            if (message.toLowerCase().contains("access is denied")) {
                                message = "You don't have permission to save data in that location. Try choosing a different location.";
                            }
                            Dialogs.showMessageDialog("<html>You can't change your data location to " + newDir + "<br><br>Reason: " + message + "<html>");
                            return;
                        }
                    }
                }

                // With shutdownFirst false the relock runs right here on this thread; the local
                // name shadows the field, hence this.success.
                boolean success = GeneralPreferencesPanel.changeDatabaseLocation(newDir, false, owner);
                this.success.set(success);
            } finally {
                // Runs on every exit, including early returns and exceptions: the dialog is hidden
                // on the event thread and the frame is started again.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setVisible(false);
                    }
                });
                ((ISeekFrame) GuiUtilities.getMainFrame()).startupAfterShutdown();
            }
        }
    }
}
