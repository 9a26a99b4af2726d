/*
 * Imports a bundled sample document file into the local database on a background thread, and
 * copies a bundled folder of sample files into the user's data directory. Both steps record in
 * user preferences the product version they ran for. Automatic import and the copy skip themselves
 * when that version is already recorded. The import waits for service initialization and for the
 * database to become available, tries at most twice, and sets a static flag that
 * hasImportedSamples reports.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.WindowHelper;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class SampleImporter {

    /**
     * Set by the import thread once it treats import as done or skipped.
     */
    private static boolean samplesImported = false;

    private static final String sampleFolderName = "Sample Importable Files";

    private SampleImporter() {}

    /**
     * Imports sample documents into local database.
     * @param autoImport whether import should be automatic, ie without user participation. If false and not running
     *           from a distribution, will ask for confirmation.
     */
    public static void importSampleDocuments(boolean autoImport, final boolean preferNewSampleSet) {
        // A file name resolved against the working directory, separate from the static
        // sampleFolderName field it shadows. A manual import outside a distribution may switch it
        // to the old sample set.
        String sampleFolderName = "sampleDocuments.XML";
        if(!PrivateApiUtilities.isRunningFromADistribution() && !autoImport) {
            JCheckBox useOld = new JCheckBox("Import old sample docs (dev only)", false);
            // Cancelling the dialog returns without touching the flag or preferences.
            if(!Dialogs.showInputDialog("", "Import Samples", null, new JComponent[]{useOld})) {
                return;
            }
            else if(useOld.isSelected()) {
                sampleFolderName = "sampleDocumentsOld.XML";
            }
        }
        final File sampleFile = new File(sampleFolderName);
        new Thread("import sample documents") {
            public void run() {
                // At most two attempts; a failed import is retried only after the database has
                // finished shutting down and has been looked up again.
                for(int numberOfTry = 0; numberOfTry < 2; numberOfTry++) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService database = DatabaseServices.getDatabaseService();
                    // With no database service there is nothing to import into, so the thread ends
                    // without marking samples imported.
                    if(database == null) {
                        return;
                    }

                    // Polls every 100 ms until the database is available, or stops waiting once it
                    // starts shutting down.
                    while (!database.hasShutdownOrStartedShuttingDown() && database.getStatus(false) != GeneiousService.ServiceStatus.AVAILABLE) {
                        DebugLog.debug("Waiting for database to finish initializing before importing sample docs");
                        ThreadUtilities.sleep(100);
                    }
                    String sampleDocumentsVersion = getPreferences().get("importedSamplesForVersion", "");
                    // Manual imports skip these checks and always import.
                    if(autoImport) {
                        if(sampleDocumentsVersion.equals(ProductInfo.getVersion())) {
                            //check we haven't already imported for this version.
                            samplesImported = true;
                            return;
                        }
                        else if(sampleDocumentsVersion.length() > 0) {
                            // A different version was recorded before. If the Sample Documents
                            // folder is gone and the database has more than one child service, the
                            // samples are treated as done rather than imported again. For example,
                            // version A recorded, version B running, no Sample Documents folder
                            // and three children means no import.
                            if(database.getChildService("Sample Documents") == null && database.getChildServices().size() > 1) {
                                samplesImported = true;
                                return;
                            }
                        }
                    }

                    // The busy state brackets the import.
                    WindowHelper.beginBusy();
                    long startTime = SystemUtilities.milliTime();
                    boolean success = DocumentExportSupport.importDocuments(sampleFile, database, new TaskOptions().setRunInBackground(true).setTitle("Importing Sample Documents"), preferNewSampleSet);
                    long duration = SystemUtilities.milliTime() - startTime;
                    DebugLog.info("took "+duration+" milliseconds to import sample documents. Success = "+success);
                    WindowHelper.endBusy();

                    if(success) {
                        break;
                    }

                    // After a failure, waits while the database is shutting down and fetches the
                    // service again, since it may have been recreated. A null lookup ends the
                    // wait.
                    while (database != null && database.hasShutdownOrStartedShuttingDown()) {
                        DebugLog.info("Waiting for database to be available for importing to");
                        ThreadUtilities.sleep(100);
                        database = DatabaseServices.getDatabaseService(); //database may have been recreated and attempt to re-import. Repeat the process if that is the case.
                    }
                }
                // Reached after a success or after both attempts, and the flag is set and the
                // version recorded either way.
                samplesImported = true;
                getPreferences().put("importedSamplesForVersion", ProductInfo.getVersion());


            }
        }.start();
    }

    /**
     * @return true if the sample documents have already been imported.
     */
    public static boolean hasImportedSamples() {
        return samplesImported;
    }

    /**
     * The import and copy versions both live in the user preferences node for this package.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(SampleImporter.class);
    }
    
    public static void importSamples() {
        importSampleDocuments(true, false);
    }

    /**
     * Copies the sample files from the app directory into the geneious data directory.
     *
     * @param overwrite whether to replace existing sample files if they exist
     */
    public static void copySampleFiles(boolean overwrite) {
        // Skipped only when not overwriting, the destination exists and this version was already
        // copied; a missing destination is always copied again.
        String sampleDocumentsVersion = getPreferences().get("copiedSamplesForVersion", "");
        File destination = GeneiousDirectories.getDirectory(sampleFolderName);
        // The destination is recorded as a recent chooser path even when the copy is skipped.
        FileChooser.recordRecentPath(destination.getPath());
        if(!overwrite && destination.exists() && sampleDocumentsVersion.equals(ProductInfo.getVersion())) {
            //check we haven't already imported for this version.
            return;
        }

        // The source is resolved against the working directory, and nothing happens if it is
        // absent or not a directory.
        File source = new File(sampleFolderName);
        if(source.exists() && source.isDirectory()) {
            try {
                FileUtilities.copyDirectory(source, destination, true, ProgressListener.EMPTY);
                // The version is recorded only if the copy completed without an IOException.
                getPreferences().put("copiedSamplesForVersion", ProductInfo.getVersion());
            } catch (IOException e) {
                // The failure is only printed, so the version stays unrecorded and the next call
                // tries the copy again.
                e.printStackTrace();
            }
        }
    }
}
