/*
 * Backs up user data in one of two ways: exporting the selected folder on a background thread, or
 * zipping the whole data directory without compression. The full backup cannot run while the
 * application is active. It is handed as a Runnable to the main frame's tryShutdown, and
 * afterwards it re-locks the data directory and restarts the main frame. A "yyyy-MM-dd HH:mm:ss"
 * timestamp of the last full backup is kept in preferences. checkLastBackupDate uses it to offer a
 * reminder once a week has passed. If the user accepts, it returns the chosen file for the caller
 * to back up.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.operations.OperationManagerListeners;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.GeneiousDirectories;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;

public class BackupAction extends GeneiousAction{
    /**
     * The importer for full backups registers this same extension, so archives written here are
     * offered back for restore.
     */
    public static final String ARCHIVE_EXTENSION = ".backup.zip";
    public static final String ARCHIVE_DESCRIPTION = "Zip archive (*" + ARCHIVE_EXTENSION + ")";
    private static final String KEY_LAST_BACKUP = "lastFullBackup";
    /**
     * The same name is passed to operationStarted and operationFinished, so the two calls pair up.
     */
    private static final String THING_IN_PROGRESS_NAME = "Backup";

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(BackupAction.class);
    }

    /**
     * The reminder opt-out flag lives in this Dialogs node rather than in this class's own
     * preferences node.
     */
    private static Preferences getDialogPrefs() {
        return Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    }

    /**
     * getLastBackupDate writes the current time if no valid value is stored. A first run therefore
     * counts as backed up now, and the first reminder can appear only a week later.
     */
    public BackupAction() {
        super(new GeneiousActionOptions("Back Up Data...", "Back up your data to a file", IconUtilities.getIcons("backup16.png", "backup24.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.73)
                .setToolbarName("Back Up").setInMainToolbar(true, 0.98));
        //call this is just to set the pref to now if it is not set
        getLastBackupDate();
    }
    public void actionPerformed(ActionEvent e) {
        GeneiousService service = ServiceUtilities.getSelectedService();
        // Only a writable database service is used. Otherwise database is null, the folder
        // choice's label gets no folder name, and the option's final flag is false.
        final WritableDatabaseService database = service != null && service instanceof WritableDatabaseService ? (WritableDatabaseService) service:null;

        Options options = new Options(ApplicationController.class);
        Options.OptionValue folderOption = new Options.OptionValue("exportFolder", "Export selected folder" + (database != null ? " \"" + database.getFolderName() + "\"" : ""), null, database != null);
        Options.OptionValue allOption = new Options.OptionValue("exportAll", "Archive all local data and settings");
        // "Archive all" is the default choice. The two description labels below are tied to the
        // matching radio values.
        Options.RadioOption whatToBackUpOption = options.addRadioOption("exportWhat", "", new Options.OptionValue[]{folderOption, allOption}, allOption, Options.Alignment.VERTICAL_ALIGN);
        Options.Option folderExportDesc = options.addLabel("<html><center><i><font size=\"-1\">Export the selected folder in .geneious format.<br>Can be re-imported in to a database.</font></i></center></html>", true, false);
        Options.Option allExportDesc = options.addLabel("<html><center><i><font size=\"-1\">Zip your entire data folder, including settings.<br>Can only be loaded as an entire database.</font></i></center></html>", true, false);
        options.addLabel(" ");
        options.addLabel("<html><center><font size=\"-1\">Store backups on a separate hard drive if possible</font></center></html>");

        whatToBackUpOption.setDependentPosition(Options.RadioOption.DependentPosition.BELOW);
        whatToBackUpOption.addDependent(folderOption, folderExportDesc, true);
        whatToBackUpOption.addDependent(allOption, allExportDesc, true);

        boolean okPressed = Dialogs.showOptionsDialog(options, "Back Up Data", true);
        if(!okPressed) {
            return;
        }
        // The choice is detected by comparing identity with the folderOption instance.
        boolean backupFolder = whatToBackUpOption.getValue() == folderOption;
        // A null location means the user cancelled the file chooser, so nothing is backed up.
        File fileToSaveTo = getBackupLocation(database, backupFolder);
        if(fileToSaveTo == null) {
            return;
        }
        if(backupFolder) {
            doBackupFolder(database, fileToSaveTo);
        }
        else {
            doFullBackup(false, fileToSaveTo);
        }
    }

    public static File getBackupLocation(WritableDatabaseService database, boolean backupFolder) {
        // The default name is the folder name (or the application name plus " Backup") followed by
        // today's date in yyyy-MM-dd form. When backupFolder is false the database is never
        // touched, which is why checkLastBackupDate can pass null.
        String defaultName = (backupFolder ? database.getFolderName() : ProductInfo.getApplicationName() + " Backup") + " " + getDateFormatForBackupName().format(new Date());
        String extension = (backupFolder ? ".geneious" : ARCHIVE_EXTENSION);
        String fileTypeDescription = (backupFolder ? "Geneious (*.geneious)" : ARCHIVE_DESCRIPTION);
        File location;
        // Keeps asking until the user picks a location outside the data directory or cancels.
        // Cancelling returns null through the break.
        do {
            location = DocumentExportSupport.chooseSaveFile("Back Up", "Back Up Data", defaultName, extension, fileTypeDescription);
            if(location != null && isInsideDataDirectory(location)) {
                Dialogs.showMessageDialog("<html><b>Cannot create backup inside data storage location.</b><br>" +
                        "<br>Please choose a different location to backup to.</html>");
            }
            else {
                break;
            }
        }while(true);
        return location;
    }

    /**
     * Walks from the chosen file up through each parent to the filesystem root. It reports true as
     * soon as one equals the data directory, so any depth below it is rejected.
     */
    private static boolean isInsideDataDirectory(File location) {
        File chosenFile = location;
        do {
            if(chosenFile.equals(GeneiousDirectories.getDataDirectory())) {
                return true;
            }
            chosenFile = chosenFile.getParentFile();
        }while(chosenFile != null);

        return false;
    }

    /**
     * With alreadyShutDown true, the caller has already shut the application down, so the backup
     * runs inline and nothing is restarted. Otherwise the work is passed to tryShutdown, and the
     * finally block re-locks the directory and restarts the main frame.
     */
    public static void doFullBackup(final boolean alreadyShutDown, final File fileToSaveTo) {
        // tryShutdown can store a reason here when it cannot shut down cleanly. The Runnable reads
        // that reason before doing any work.
        final AtomicReference<String> whyCantShutdown = new AtomicReference<String>();
        Runnable backUpDataDir = new Runnable() {
            public void run() {
                if(alreadyShutDown) {
                    PluginManager.enableAutoStartPlugins();
                }

                ProgressFrame progressFrame = new ProgressFrame("Backing Up", "", GuiUtilities.getMainFrame());
                // Progress is split into two weighted parts: 95% for zipping the data directory
                // and 5% for what follows inside exportToFile.
                final CompositeProgressListener subProgresses = new CompositeProgressListener(progressFrame, new double[]{0.95, 0.05});
                boolean success = false;
                try {
                    // If a reason was recorded, the message is shown and the zip is skipped. The
                    // finally block still re-locks the directory and restarts the main frame.
                    if(whyCantShutdown.get() != null) {
                        Dialogs.showMessageDialog(whyCantShutdown.get(), "Could not Back Up");
                        return;
                    }
                    else {
                        subProgresses.beginSubtask();
                        success = FileChooser.exportToFile(new FileChooser.Exporter() {
                            public boolean exportify(File file) {
                                try {
                                    FileUtilities.zipWithoutCompression(GeneiousDirectories.getDataDirectory(), file, true, subProgresses);
                                    // On cancellation the exporter returns false and the
                                    // last-backup time is not updated. The time is reset only
                                    // after a complete zip.
                                    if(subProgresses.isCanceled()) {
                                        return false;
                                    }
                                    else {
                                        BackupAction.resetLastBackupDate();
                                    }
                                }
                                catch (IOException e) {
                                    ErrorLogger.showError(e, false, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                    return false;
                                }
                                // Starts the second, 5% subtask before returning success to
                                // exportToFile.
                                subProgresses.beginSubtask();
                                return true;
                            }
                        }, fileToSaveTo, subProgresses, false) != null;
                    }
                }
                finally {
                    // Re-locking and restarting run even after failure, cancellation or a refused
                    // shutdown. Only the completion message depends on success and on the progress
                    // frame not being cancelled.
                    if(!alreadyShutDown) {
                        lockDataDirectory();
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                        if(success && !progressFrame.isCanceled()) {
                            Dialogs.showMessageDialog("Back up completed successfully", "Back Up Complete", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                    progressFrame.setComplete();
                }
            }
        };
        if(!alreadyShutDown) {
            // A false return from tryShutdown means the user or the application stopped the
            // shutdown, so only a cancellation notice is shown.
            if(! ((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, backUpDataDir, whyCantShutdown)) {
                Dialogs.showMessageDialog("Backup canceled");
            }
        }
        else {
            backUpDataDir.run();
        }
    }

    /**
     * Runs on its own thread so the folder export does not block the caller. The progress frame
     * completion and the operationFinished call sit in a finally block, so they happen even if the
     * export throws.
     */
    private static void doBackupFolder(final WritableDatabaseService database, final File fileToSaveTo) {
        new Thread("Back up folder") {
            public void run() {
                OperationManagerListeners.operationStarted(THING_IN_PROGRESS_NAME);
                ProgressFrame progressFrame = new ProgressFrame("Backup", "");
                try {
                    FileChooser.exportToFile(new FileChooser.Exporter() {
                        public boolean exportify(File file) {
                            try {
                                DocumentExportSupport.exportFolder(file, database);
                                return true;
                            }
                            catch (DatabaseServiceException e) {
                                // A database failure is shown as a warning, and the exporter
                                // returns false to report that nothing was written.
                                ErrorLogger.showError(e, false, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                            }
                            return false;
                        }
                    }, fileToSaveTo, progressFrame, false);
                }
                finally {
                    progressFrame.setComplete();
                    OperationManagerListeners.operationFinished(THING_IN_PROGRESS_NAME);
                }
            }
        }.start();
    }

    /**
     * A lock result of success or alreadyLocked is accepted. Any other result, or an IOException,
     * is rethrown as a RuntimeException.
     */
    static void lockDataDirectory() {
        try {
            DataDirectoryLocker.LockResult result = DataDirectoryLocker.lockDataDirectory(true);
            if(result != DataDirectoryLocker.LockResult.success && result != DataDirectoryLocker.LockResult.alreadyLocked) {
                throw new RuntimeException("Couldn't re-lock data directory after backup: " + result);
            }
        } catch (IOException ex) {
            // TODO: deal with failure to re-lock data directory
            throw new RuntimeException("Couldn't re-lock data directory after backup", ex);
        }
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance (a class that is not
     * thread-safe) is shared between threads.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private static SimpleDateFormat getDateFormatForBackupName() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns null when reminders are turned off, when no reminder is due, when the user declines,
     * or when the file chooser is cancelled. Otherwise it returns the file the caller should back
     * up to.
     */
    public static File checkLastBackupDate() {
        Preferences dialogPrefs = getDialogPrefs();
        if(dialogPrefs.getBoolean("dontRemindToBackup", false)) {
            return null;
        }
        Date lastBackupDate = getLastBackupDate();

        // For example, a last backup stored as a Monday at 09:00 makes the reminder due from the
        // following Monday at 09:00 onward.
        GregorianCalendar oneWeekLater = new GregorianCalendar();
        oneWeekLater.setTime(lastBackupDate);
        oneWeekLater.add(Calendar.WEEK_OF_YEAR, 1);

        if(oneWeekLater.getTime().before(new Date())) {
            String backUpString = "Back Up Now";
            String text = "<html><b>You haven't backed up your data this week.</b>" +
                    "<br><br>Your data is precious so we recommend backing up frequently. " + ProductInfo.getApplicationName() + " will quit when finished." +
                    "<br><br>Store backups on a separate hard drive if possible.</html>";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{backUpString, "Not Now"}, "Back Up", null, Dialogs.DialogIcon.INFORMATION);
            GCheckBox checkBox = new GCheckBox("Don't remind me to back up", false);
            Object result = Dialogs.showDialog(options, text, checkBox);
            // The checkbox state is saved whichever button was pressed, so ticking it with "Not
            // Now" still stops future reminders.
            dialogPrefs.putBoolean("dontRemindToBackup", checkBox.isSelected());

            if(result.equals(backUpString)) {
                File backupFile = getBackupLocation(null, false);
                if(backupFile != null) {
                    // The timestamp is reset as soon as a location is chosen, so the reminder
                    // stays quiet for another week.
                    resetLastBackupDate();
                    return backupFile;
                }
            }
        }
        return null;
    }

    /**
     * If the value is missing or cannot be parsed, the current time is stored and returned, so
     * callers always get a non-null date.
     */
    private static Date getLastBackupDate() {
        String dateString = getPrefs().get(KEY_LAST_BACKUP, null);
        if(dateString == null) {
            resetLastBackupDate();
            return new Date();
        }

        try {
            return getDateFormat().parse(dateString);
        }
        catch (ParseException e) {
            resetLastBackupDate();
            return new Date();
        }
    }

    /**
     * Stores the current time in the same format that getLastBackupDate parses.
     */
    static void resetLastBackupDate() {
        getPrefs().put(KEY_LAST_BACKUP, getDateFormat().format(new Date()));
    }
}
