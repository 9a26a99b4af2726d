/*
 * Restores user data from a file picked in a chooser, taking one of two routes by file name.
 * Database files (.geneious, .geneious.zip, .xml) go to DocumentExportSupport.importFile on a
 * background thread. Other .zip files are treated as whole-folder archive backups. The archive
 * route first checks the zip's directory layout, then asks on the event thread for a new or empty
 * restore folder. It unzips into that folder, flattens a single wrapping folder, and offers to
 * switch the data location there, stopping quietly if the progress listener reports cancellation
 * or the user backs out.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencesPanel;
import com.nordedex.utilities.OperationTracker;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GeneiousDirectories;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class RestoreBackupAction extends GeneiousAction {

    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";
    /**
     * The extension list here matches what GENEIOUS_FORMAT_FILTER accepts.
     */
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileChooser.describeFileType(ProductInfo.getProductName() + " database files", new String[]{".geneious", ".geneious.zip", DATABASE_XML_FILE_EXTENSION});
    private static final String ANY_BACKUP_DESCRIPTION = "Any " + FileChooser.describeFileType(ProductInfo.getProductName() + " backup", new String[] {".geneious", ".geneious.zip", DATABASE_XML_FILE_EXTENSION, ".backup.zip"});

    private static final FileChooser.Filter GENEIOUS_FORMAT_FILTER = new FileChooser.Filter() {
        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }

        public boolean accept(File dir, String name) {
            // Names are lowercased first, so "Data.GENEIOUS" and "x.Geneious.Zip" pass; ending in
            // any one of the three extensions is enough.
            if (!name.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) &&
                    !name.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase()) &&
                    !name.toLowerCase().endsWith(".geneious".toLowerCase())) {
                return false;
            }
            return true;
        }
    };

    private static final FileChooser.Filter ZIP_ARCHIVE_FILTER = new FileChooser.Filter() {

        public String getDescription() {
            return "Zip archive (*.backup.zip)";
        }

        public boolean accept(File file, String name) {
            if(name.toLowerCase().endsWith(".backup.zip".toLowerCase())) {
                return true;
            }
            return false;
        }
    };

    /**
     * Accepts the union of the two filters and is put first in the chooser's list.
     */
    private static final FileChooser.Filter ANY_BACKUP_FILTER = new FileChooser.Filter() {

        public String getDescription() {
            return ANY_BACKUP_DESCRIPTION;
        }

        public boolean accept(File file, String name) {
            return ZIP_ARCHIVE_FILTER.accept(file, name) || GENEIOUS_FORMAT_FILTER.accept(file, name);
        }
    };

    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.74);
    }

    public void actionPerformed(ActionEvent e) {
        List<FileChooser.Filter> filters = new ArrayList<FileChooser.Filter>();

        filters.add(ANY_BACKUP_FILTER);
        filters.add(ZIP_ARCHIVE_FILTER);
        filters.add(GENEIOUS_FORMAT_FILTER);

        FileChooser.FileChooserResult fileChooserResult = FileChooser.showFileChooser(filters, 0, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose " + ProductInfo.getProductName() + " Database File", "Import", null);

        // No chooser result, or a null first file, ends the action without importing anything.
        if (fileChooserResult == null) {
            return;
        }

        // Only the first selected file is used.
        final File file = fileChooserResult.getFiles()[0];

        if (file == null) {
            return;
        }

        // ".geneious.zip" also ends in ".zip", so it is excluded here to keep it on the import
        // route; for example "lab.backup.zip" takes the archive route and "lab.geneious.zip" the
        // import thread below.
        if(file.getName().toLowerCase().endsWith(".zip") && !file.getName().toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED)) {
            RestoreBackupAction.importArchiveBackup(file);
            return;
        }


        // The import runs off the event thread, bracketed by OperationTracker.begin and end.
        new Thread("Import backup") {
            public void run() {
                OperationTracker.begin();
                DocumentExportSupport.importFile(file, false, true);
                OperationTracker.end();
            }
        }.start();
    }

    /**
     * Starts the archive restore on its own thread with a progress frame as the listener;
     * setComplete sits in finally so the frame is marked complete even when the restore returns
     * early or throws.
     */
    public static void importArchiveBackup(final File file) {
        new Thread("Restore backup") {
            @Override
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame("Restoring Backup", "Restoring Backup...");
                try {
                    importArchiveBackup(file, progressFrame);
                } finally {
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    /**
     * Must run off the event dispatch thread, since it waits for a dialog on that thread and
     * unzips in place; the one-argument overload starts a thread for it.
     */
    public static void importArchiveBackup(final File file, ProgressListener progress) {
        // Before prompting for a restore directory, first check if the supplied zip file is a Geneious backup.

        EdtUtilities.assertNotEventDispatchThread();
        // An IOException here means the zip could not be read at all, which gets its own message
        // apart from a readable zip with the wrong layout.
        try {
            if (!isGeneiousBackup(file)) {
                Dialogs.showMessageDialog("<html><b>The selected zip file is not a valid " + ProductInfo.getProductName() + " backup</b><br><br>Only a backup created using the Back Up command in " + ProductInfo.getProductName() + " can be restored.</html>");
                return;
            }
        } catch (IOException e) {
            String error = "<html><b>Failed to read from backup file</b><br><br>";
            // This zip reader message means the end-of-archive record is missing, so the user is
            // told the file looks truncated.
            if (e.getMessage().contains("Expected End Of Central Directory Record signature")) {
                error += "It appears this is only a partial backup file which has been truncated. You might be able to recover some of your data if you use a ZIP file repair tool on your backup.<br><br> ZIP Error: " + e.getMessage();
            } else {
                error += "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + e.getMessage() + "</html>";
            }
            Dialogs.showMessageDialog(error);
            return;
        }

        // Checked before the dialog, so a cancel during the layout scan skips the prompt.
        if (progress.isCanceled()) {
            return;
        }

        final DirectoryOptions options = new DirectoryOptions();
        // The dialog runs on the event thread and this flag carries its answer back;
        // invokeNowOrWait waits for the runnable, so the read below sees the answer.
        final AtomicBoolean accepted = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                accepted.set(Dialogs.showOptionsDialog(options, "Restore Archive Backup", true));
            }
        });
        if (!accepted.get()) {
            return;
        }
        final File restoreDir = options.getDirectory();

        try {
            // Unzipping reports to the same listener, so a cancel there returns before any files
            // are moved.
            FileUtilities.unzip(file, restoreDir, progress);
            if(progress.isCanceled()) {
                return;
            }
            File[] files = restoreDir.listFiles();
            // listFiles gives null when the path is not a readable directory; that is raised as an
            // IOException so the failure dialog below reports it.
            if(files == null) {
                throw new IOException("Restored directory doesn't exist: " + restoreDir);
            }
            // A single top-level entry is taken as the archive's wrapping folder and its contents
            // move up one level; for Root/x.localDatabase/data/ the result is
            // restoreDir/x.localDatabase/data/, and Root is then deleted.
            if(files.length == 1) {
                File oneDir = files[0];
                File[] filesToMove = oneDir.listFiles();
                for (File fileToMove : filesToMove) {
                    //noinspection ResultOfMethodCallIgnored
                    fileToMove.renameTo(new File(restoreDir, fileToMove.getName()));
                }
                //noinspection ResultOfMethodCallIgnored
                oneDir.delete();
            }
            String openDirButton = "Load Restored Data";
            // Only the "Load Restored Data" button switches the data location; any other answer
            // leaves the current location in place.
            if(openDirButton.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{openDirButton, "Close"}, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION), "<html><b>Backup successfully extracted</b><br><br>The restore directory can now be loaded as your data location. You may want to first export data from your current database so it can be imported in to the restored database. The data location can later be set in the <b>General</b> section of Preferences.</html>"))) {
                // The data location change is queued on the event thread rather than run from this
                // worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                       GeneralPreferencesPanel.changeDataLocation(null, restoreDir, true);
                    }
                });
            }
        } catch (IOException e) {
            Dialogs.showMessageDialog("<html><b>Failed to restore backup</b><br><br>Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + e.getMessage() + "</html>");
        }
    }

    /**
     * Accepts a zip only if its explicit directory entries show one top-level folder, a
     * *.localDatabase folder two levels deep and a folder ending in "data/" three levels deep,
     * with no file at the top level; it returns true as soon as all three are seen, so later
     * entries are not examined.
     */
    private static boolean isGeneiousBackup(File file) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        boolean hasDatabaseDir = false;
        boolean hasRoot = false;
        boolean hasDataDir = false;
        try {
            for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                if(entry.isDirectory()) {
                    // String.split drops trailing empty strings, so "Root/" gives one part,
                    // "Root/x.localDatabase/" two, and "Root/x.localDatabase/data/" three.
                    if(entry.getName().split("/").length == 1) {
                        // A second top-level folder rules out a single-root backup.
                        if(hasRoot) {
                            return false;
                        }
                        hasRoot = true;
                    } else if(entry.getName().split("/").length == 2 && entry.getName().endsWith(".localDatabase/")) {
                        hasDatabaseDir = true;
                    } else if(entry.getName().split("/").length == 3 && entry.getName().endsWith("data/")) {
                        hasDataDir = true;
                    }
                    if(hasDatabaseDir && hasRoot && hasDataDir) {
                        return true;
                    }
                } else {
                    // A file entry with no "/" sits at the archive root, which rules the zip out.
                    if(!entry.getName().contains("/")) {
                        return false;
                    }
                }
            }
        } finally {
            // Closing runs on every path, including the early returns, and a close failure is
            // ignored so it cannot replace the result.
            try {
                zipFile.close();
            } catch (IOException ignore) { /* ignore */ }
        }
        // Reaching the end without all three folders means the layout did not match.
        return false;
    }

    /**
     * Options form for the restore target folder; its validity check may create the folder.
     */
    private static class DirectoryOptions extends Options {

        private final FileSelectionOption directoryOption;

        private DirectoryOptions() {
            super(RestoreBackupAction.class);
            addLabel("Choose a new or empty directory to restore the backup to:");
            // The default is a sibling of the current data directory, named "Geneious Data
            // Restored".
            directoryOption = addFileSelectionOption("restoreTo", "", GeneiousDirectories.getDataDirectory().getParent() + File.separator  + "Geneious Data Restored");
            directoryOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }

        @Override
        public String verifyOptionsAreValid() {
            // Trimmed here and in getDirectory, so both see the same path.
            String fileName = directoryOption.getValue().trim();
            // Paths without a separator, such as a bare "Restored", are rejected as relative
            // names.
            if(!fileName.contains(File.separator)) {
                return "You must enter a complete path to the folder - use the browse button if unsure.";
            }
            File file = new File(fileName);
            if(file.exists()) {
                if(!file.isDirectory()) {
                    return "You must select a new or empty folder, a file was selected.";
                }
                if(file.list().length > 0) {
                    return "You must select a new or empty folder, the selected folder is not empty.";
                }
            } else {
                // A missing folder is created during validation, so a path that passes exists and
                // is empty afterwards; an existing empty folder also passes.
                if(!file.mkdirs()) {
                    return "Cannot create a folder at " + fileName;
                }
            }

            // Null signals that no problem was found.
            return null;
        }

        public File getDirectory() {
            return new File(directoryOption.getValue().trim());
        }
    }
}
