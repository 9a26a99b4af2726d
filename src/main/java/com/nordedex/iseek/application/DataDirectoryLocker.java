/*
 * Claims a data folder for one running copy of the application, checks that the folder's file
 * system behaves, and handles moving or backing up the data when a newer version opens it.
 * lockDataDirectory is the entry point: it takes an OS file lock through acquireFileLock, then
 * runs checkDataDirectoryWritable and checkForConflictingFiles, loads preferences, and compares
 * the current version with the one that last used the folder. When an upgrade is needed,
 * confirmUpgrade asks the user or decides headlessly, and moveDataDirectory copies, renames or
 * replaces the folder before taking the lock again. The lock, its channel, the first-run flag and
 * the write-verification switch are static state shared by all these calls. releaseDataDirectory
 * and releaseLock undo the lock and turn off preference writing and verification writes.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ReleaseInfo;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.OpenFilesManagerAccessor;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseSettings;
import com.nordedex.iseek.license.LicenseUrls;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.WindowHelper;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblFrame;

import unnamed.DebugLog;

/**
 * Static-only utility: the lock and its channel live in static fields, so a single lock per JVM is
 * held from a successful lockDataDirectory until releaseLock.
 */
public class DataDirectoryLocker {
    /**
     * Non-null only while this JVM holds the lock on the lock file; releaseLock sets it back to
     * null.
     */
    private static FileLock dataLock = null;
    /**
     * Channel opened on the lock file; it must stay open for as long as dataLock is held, because
     * closing it also drops the lock.
     */
    private static FileChannel lockChannel = null;
    /**
     * Set by lockDataDirectory when existing data came from an older version; read through
     * isFirstTimeRunningThisVersion.
     */
    private static boolean firstTimeRunningThisVersion = false;
    /**
     * Becomes true once lockDataDirectory has reached a result, so that
     * isFirstTimeRunningThisVersion can refuse calls made before then.
     */
    private static boolean initialized = false;

    /**
     * No instances; every member is static.
     */
    private DataDirectoryLocker() {}

    /**
     * Outcome of trying to claim a data folder; each value carries the user-facing text that
     * explains it.
     */
    public enum LockResult {
        success("Success"),
        alreadyLocked("Another copy of " + ProductInfo.getProductName() + " is already using this data location.\n\n" +
                "A data location can only be used by one copy of " + ProductInfo.getProductName() + " at a time. " +
                ProductInfo.getProductName() + " may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive."),
        incompatibleVersion("The data location contains data from a newer version of " + ProductInfo.getProductName() + " that can no longer be accessed by this version of " + ProductInfo.getProductName() + "."),
        upgradeDeclined("Chose not to upgrade the data to the newer version of " + ProductInfo.getProductName() + "."),
        cantWrite(ProductInfo.getProductName() + " is unable to write data to that location, probably because you do not have sufficient permissions or you are out of disk space. Contact your system administrator or try another location.\n\n" +
                        "If you store your data on an external drive make sure the drive is connected before starting " + ProductInfo.getProductName() + "."),
        cantRead(ProductInfo.getProductName() + " is unable to read the contents of that location, probably because you do not have sufficient permissions. Contact your system administrator or try another location."),
        badFileSystem("Most likely this is a network drive that is badly configured and would probably cause data loss and/or crashes if " + ProductInfo.getProductName() + " tried to work with it.\n\nYou should put your data folder on a local disk drive and make regular backups to the network drive instead."),
        /**
         * The 10 MB in this text matches the 10,000,000-byte threshold tested in
         * checkDataDirectoryWritable.
         */
        notEnoughFreeSpace("There is less than 10 MB of available disk space on this drive. You'll need to free up some space before Geneious can work with it.");
        private final String message;
        public String getMessage() {
            return message;
        }
        LockResult(String message) {
            this.message = message;
        }
    }

    /**
     * Name of the file, inside the data folder, that carries the OS-level lock.
     */
    public static final String LOCK_FILE_NAME = "application.lock";
    /**
     * Used twice: as the number of canonical-path attempts, at 100 ms apart, and as the number of
     * write-and-rename rounds, 0 to 9.
     */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Resolves the lock file inside whatever folder GeneiousDirectories currently reports as the
     * data folder, so the result follows any call to setDataDirectory.
     */
    static File getLockFile() {
        return GeneiousDirectories.getDataFile(LOCK_FILE_NAME);
    }

    /**
     * Order matters: the lock is dropped first, then preference writing is turned off so nothing
     * more is saved into a folder this JVM no longer owns, then open files are closed.
     */
    public static void releaseDataDirectory() {
        try {
            releaseLock(false);
            FilePreferencesFactory.setAllowPreferenceWriting(false);
            OpenFilesManagerAccessor.closeAllOpenFiles();
        } catch (IOException e) {
            // Won't get thrown, because throwOnError is set to false.
        }
    }

    /**
     * Releases the lock on the data folder and deletes the lock file.
     * @param throwOnError throws an IOException if releasing the datafolder lock fails for some reason.
     * @throws java.io.IOException If throwOnError is set to true and releasing the lock or closing its channel fails.
     */
    public static void releaseLock(boolean throwOnError) throws IOException {
        // Verification writes are turned off before the lock goes, so verifyWriteIfEnabled stops
        // touching the folder once another copy could claim it.
        setWriteVerificationEnabled(false);

        //Release locks and release file handles
        try {
            // dataLock is null if the lock was never taken or was already released, so a second
            // call skips the release and the channel close.
            if(dataLock != null) {
                dataLock.release();
                dataLock = null;
                lockChannel.close();
            }
            // The lock file is deleted even when no lock was held here; the boolean result of
            // delete is not checked.
            getLockFile().delete();
        } catch (IOException e) {
            if(throwOnError) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Claims the lock file with a non-blocking tryLock and turns the outcome into a LockResult; on
     * success the channel and lock stay open in the static fields.
     */
    private static LockResult acquireFileLock() throws IOException {
        File lockFile = DataDirectoryLocker.getLockFile();
        // On a Mac, a data folder under /Volumes sits on a mounted drive. The loop climbs to the
        // folder two levels below the root. Example: for /Volumes/Drive/Data/application.lock it
        // stops at /Volumes/Drive, and if that drive is not mounted the result is cantWrite rather
        // than creating folders on the startup disk.
        if (lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && lockFile.getParentFile().getParentFile().getParentFile()!= null) {
            File volumesFolder = lockFile.getParentFile();
            while(volumesFolder.getParentFile().getParentFile().getParentFile() != null) {
                volumesFolder = volumesFolder.getParentFile();
            }
            assert volumesFolder.getParent().equals("/Volumes");

            if(!volumesFolder.exists()) {
                DebugLog.warning("Invalid data directory: folder doesn't exist: " + volumesFolder);
                return LockResult.cantWrite;
            }
        }

        // Recorded before the RandomAccessFile below can create the file, so that an IOException
        // from tryLock can be told apart: an old file suggests another holder, while a new file
        // does not.
        boolean fileExistedAtFirst = lockFile.exists();

        File parent = lockFile.getParentFile();
        // A missing folder is created and given the standard sub-directories; if that setup fails,
        // the lock is never attempted.
        if(!parent.exists()) {
            parent.mkdirs();
            if(!GeneiousDirectories.initializeDirectories(parent)) {
                return LockResult.cantWrite;
            }
        }

        parent.mkdirs();
        // The resolved canonical file is discarded; an IOException from resolving it propagates
        // out of this method.
        parent.getCanonicalFile();

        // Mode "rw" creates the lock file if it does not exist; the channel is kept in the static
        // field so the lock outlives this call.
        DataDirectoryLocker.lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        if (DataDirectoryLocker.lockChannel == null) {
            DebugLog.warning("Data directory already locked: channel == null");
            return LockResult.alreadyLocked;
        }

        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already holds an overlapping lock; both cases
        // end in alreadyLocked.
        try {
            DataDirectoryLocker.dataLock = DataDirectoryLocker.lockChannel.tryLock();
        } catch (IOException ioe) {
            DataDirectoryLocker.lockChannel.close();
            if (fileExistedAtFirst) {
                DebugLog.warning("Data directory already locked: lock file exists");
                return LockResult.alreadyLocked;
            }
            ioe.printStackTrace();
            DebugLog.warning("Data directory lock: IOException. canWrite=" + lockFile.canWrite() + " msg=" + ioe.getMessage());
            return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        } catch (OverlappingFileLockException e) {
            DebugLog.warning("Data directory already locked: OverlappingFileLockException: " + e.getMessage());
            e.printStackTrace();
            return LockResult.alreadyLocked;
        }

        // A null from tryLock means another program holds the lock, so the channel opened above is
        // closed again.
        if (dataLock == null) {
            DataDirectoryLocker.lockChannel.close();
            DebugLog.warning("Data directory already locked: lock == null");
            return LockResult.alreadyLocked;
        }
        return LockResult.success;
    }

    /**
     * Acquires a lock on the local data directory so no other instances can use it.
     *
     * @param systemWide true if the data location is a system-wide one
     */
    public static LockResult lockDataDirectory(boolean systemWide) throws IOException {
        // Counts entries before the lock file is created. A folder holding more than one entry
        // counts as having existing data; for example, a folder that contains only a leftover
        // application.lock does not.
        File dataDirectory = GeneiousDirectories.getDataDirectory();
        String[] list = dataDirectory.list();
        boolean hasExistingData = dataDirectory.exists() && (list != null && list.length > 1);

        LockResult lockResult = DataDirectoryLocker.acquireFileLock();
        DebugLog.info("lockDataDirectory result=" + lockResult + " for " + dataDirectory +
                ". Running under " + (SystemUtilities.is64BitVM() ? "64" : "32") + " bit Java " + System.getProperty("java.version") +
                " with max memory=" + StringUtilities.commaFormat(Runtime.getRuntime().maxMemory()));

        // In server mode, any lock result is overridden to success, so the checks below always
        // run.
        if (Geneious.isServer()) {
            lockResult = LockResult.success;
        }

        // initialized is set even on failure, so isFirstTimeRunningThisVersion then returns false
        // instead of throwing.
        if (lockResult != LockResult.success) {
            initialized = true;
            return lockResult;
        }

        // A null return means every write, read and rename test passed; otherwise the lock is
        // released and the specific problem is returned.
        LockResult canWrite = checkDataDirectoryWritable(dataDirectory);
        if (canWrite != null) {
            // Writing problem
            releaseDataDirectory();
            return canWrite;
        }

        if (!checkForConflictingFiles(dataDirectory)) {
            releaseDataDirectory();
            return LockResult.cantWrite;
        }

        // Preference reading is switched on so that the preference node below can be loaded from
        // this folder. The earlier setting is restored only on the failure paths.
        boolean wasReadingSetting = FilePreferencesFactory.isAllowPreferenceReading();
        FilePreferencesFactory.setAllowPreferenceReading(true);
        try {
            // Getting the node forces the preference store to load. A RuntimeException whose root
            // cause is an IOException is reported as cantWrite; any other exception is rethrown.
            Preferences.userNodeForPackage(DataDirectoryLocker.class);
        } catch (RuntimeException e) {
            Throwable rootCause = ErrorLogger.getRootCause(e);
            if (rootCause instanceof IOException) {
                DebugLog.warning("Cannot start Geneious due to preference failure.  Reason: " + rootCause.getMessage());
                if (!wasReadingSetting) {
                    FilePreferencesFactory.setAllowPreferenceReading(false);
                }
                releaseDataDirectory();
                return LockResult.cantWrite;
            }
            throw e;
        }

        // Upgrade is needed only when data already exists and the running version compares greater
        // than the version that last used the folder.
        String oldVersion = GeneiousDirectories.getLastUsedVersion();
        boolean needsUpgrade = hasExistingData && (VersionUtilities.compareVersions(ProductInfo.getVersion(), oldVersion) > 0);
        DataDirectoryLocker.firstTimeRunningThisVersion = needsUpgrade;
        initialized = true;

        // Data-format comparison: 0 is passed to confirmUpgrade as "same data version", and a
        // negative value is treated here as data written by a newer version.
        int sameVersion = VersionUtilities.compareDataVersions(ProductInfo.getVersion(), oldVersion);
        // When the trial has expired, the dialog is shown and success is returned at once. This
        // path skips the upgrade handling, directory setup, saving preferences, the compatibility
        // flag and write verification.
        if(LicenseSettings.trialExpired) {
            LicenseDialogs.showTrialExpiredDialog();
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            return LockResult.success;
        }


        // The upgrade prompt runs only if preferences came from an existing file. confirmUpgrade
        // returns true when the user declined or the move failed, which is mapped to
        // upgradeDeclined.
        if (needsUpgrade && FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile()) {
            if (confirmUpgrade(sameVersion == 0, oldVersion, systemWide)) {
                lockResult = LockResult.upgradeDeclined;
            }
        } else if (sameVersion < 0) {
            lockResult = LockResult.incompatibleVersion;
            releaseDataDirectory();
        }

        // Only after a successful claim are preference writes allowed, cached icon URLs cleared,
        // standard sub-directories created and preferences saved.
        if (lockResult == LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            UtilitiesAccessor.clearIconUrlCache();
            // A headless run outside a servlet is only logged and skips directory initialization;
            // every other run initializes the current data folder.
            if (Geneious.isHeadless() && !PrivateApiUtilities.isRunningFromServlet()) {
                DebugLog.info("Thinks this is a debugging version of server");
            } else {
                GeneiousDirectories.initializeDirectories(GeneiousDirectories.getDataDirectory());
            }
            try {
                // A BackingStoreException while saving turns an otherwise successful claim into
                // cantWrite, and the folder is released.
                GeneiousDirectories.savePreferences();
            } catch (BackingStoreException e) {
                e.printStackTrace();
                releaseDataDirectory();
                lockResult = LockResult.cantWrite;
            }
        }

        // On any failure, reading is switched back off if it was off before, and writing is always
        // switched off, so later code cannot touch an unclaimed folder.
        if (lockResult != LockResult.success) {
            if (!wasReadingSetting) {
                FilePreferencesFactory.setAllowPreferenceReading(false);
            }
            FilePreferencesFactory.setAllowPreferenceWriting(false);
        }

        // The flag is set only for a successful first run of this version on Windows with existing
        // data whose data version is below 9.0.0; for example, old version 8.1.5 sets it, and
        // 9.0.2 clears it.
        if (lockResult == LockResult.success && firstTimeRunningThisVersion && hasExistingData && SystemUtilities.isWindows() && VersionUtilities.compareDataVersions(oldVersion, "9.0.0") < 0) {
            setNeedsCompatibilityCheck(true);
        } else {
            setNeedsCompatibilityCheck(false);
        }

        // Verification writes start only once the folder is fully claimed; releaseLock turns them
        // off again.
        if (lockResult == LockResult.success) {
            setWriteVerificationEnabled(true);
        }
        return lockResult;
    }

    /**
     * Set by lockDataDirectory on every path that reaches the end of that method; the
     * trial-expired path and the early failures leave it unchanged.
     */
    private static boolean needsCompatibilityCheck = false;

    public static boolean getNeedsCompatibilityCheck() {
        return needsCompatibilityCheck;
    }

    public static void setNeedsCompatibilityCheck(boolean needsCompatibilityCheck) {
        DataDirectoryLocker.needsCompatibilityCheck = needsCompatibilityCheck;
    }

    /**
     * Sub-folder of the data folder that holds the verification file and in which unexpected files
     * are treated as conflicts.
     */
    private static final String VERIFY_FOLDER_NAME = "verify";
    private static final String VERIFY_FILE_NAME = "verify.dat";
    /**
     * Guards writeVerificationEnabled and the verification write, so enabling, disabling and
     * writing never interleave.
     */
    private static final Object writeMonitor = new Object();

    private static boolean writeVerificationEnabled = false;

    private static void setWriteVerificationEnabled(boolean enabled) {
        synchronized (writeMonitor) {
            writeVerificationEnabled = enabled;
        }
    }

    /**
     * Writes only while verification is enabled. The boolean result is dropped, so a failed write
     * is only logged.
     */
    public static void verifyWriteIfEnabled(File directoryToWriteIn) {
        synchronized (writeMonitor) {
            if(writeVerificationEnabled) {
                writeVerificationFile(directoryToWriteIn);
            }
        }
    }

    /**
     * Writes the current System.nanoTime value into verify/verify.dat, so each call changes the
     * file's content. The verify folder must already exist; it is created in
     * checkForConflictingFiles and is never created here. Returns false, after logging, on any
     * IOException.
     */
    public static boolean writeVerificationFile(File directoryToWriteIn) {
        synchronized (writeMonitor) {
            File verifyFolder = new File(directoryToWriteIn, VERIFY_FOLDER_NAME);
            File verifyFile = new File(verifyFolder, VERIFY_FILE_NAME);
            try {
                if (!verifyFolder.exists()) {
                    throw new IOException("folder doesn't exist");
                }
                FileUtilities.writeTextToFile(verifyFile, System.nanoTime() + "");
            } catch (IOException ex) {
                DebugLog.warning("Failed to write to " + verifyFile + ": " + ex.getMessage() + " dataDirectory.exists=" + directoryToWriteIn.exists() + " folder.exists=" + verifyFolder.exists());
                ex.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Returns false only when the verify folder cannot be created, written or listed. Unknown
     * files found there are reported to the user and deleted, yet the result is still true.
     */
    private static boolean checkForConflictingFiles(File dataDirectory) {
        File verifyFolder = new File(dataDirectory, VERIFY_FOLDER_NAME);
        verifyFolder.mkdirs();
        if (!verifyFolder.exists()) {
            DebugLog.warning("Invalid data directory: conflict folder missing: " + verifyFolder);
            return false;
        }

        boolean success = writeVerificationFile(dataDirectory);
        if(!success) {
            return false;
        }

        String[] allFiles = verifyFolder.list();
        if (allFiles == null) {
            DebugLog.warning("Invalid data directory: conflict folder contents can't be listed: " + verifyFolder);
            return false;
        }

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and does not
        // support remove.
        List<String> files = new ArrayList<String>(Arrays.asList(allFiles));
        files.remove(".DS_Store"); //macs do this for some reason
        // The verification file was written just above, so it is always present and must not count
        // as a conflict.
        files.remove(VERIFY_FILE_NAME); // This is not a conflicting file as it's the one we've just written.

        if (!files.isEmpty()) {
            // Only the first unknown name appears in the message, but the loop below deletes every
            // remaining entry; the results of those deletes are not checked.
            String conflictingFile = files.get(0);
            String message = "<html>Geneious has detected that an unknown file called \"" + verifyFolder.getName() + File.separator + conflictingFile + "\" has appeared in your Geneious data location.<br><br>";
            message += " This may be caused by the use of file synchronization software (e.g. Dropbox or Google " +
                    "drive) on your Geneious data location. We strongly advise against this because if these programs " +
                    "are unable to fully synchronize all your data before you use it from another location, you can " +
                    "end up with conflicting files such as this which can lead to data loss and crashes.<br><br>" +
                    "Geneious will attempt to delete any problematic files it finds (including this one), but it is not " +
                    "always possible to recover from this situation.<html>";
            DebugLog.warning(message);
            GeneiousDirectories.getDataFile(conflictingFile);
            Dialogs.showMessageDialog(message, "Potential Data Problem");
            for(String s : files) {
                new File(verifyFolder, s).delete();
            }
        }
        return true;
    }

    /**
     * Checks to see that files can be written, etc.
     * @param dataDirectory directory to test
     * @return null if everything is okay, otherwise the problem found
     */
    private static LockResult checkDataDirectoryWritable(File dataDirectory) {

        // getUsableSpace returns 0 when the size cannot be determined, so 0 is not treated as
        // full. Example: 9,500,000 bytes gives notEnoughFreeSpace, while 0 or 10,000,000 passes.
        long space = dataDirectory.getUsableSpace();
        if (space > 0 && space < 10000000) {
            DebugLog.warning("Invalid data directory: not enough free space: " + space);
            return LockResult.notEnoughFreeSpace;
        }

        dataDirectory.mkdirs();
        if (!dataDirectory.exists()) {
            DebugLog.warning("Invalid data directory: folder doesn't exist: " + dataDirectory);
            return LockResult.cantWrite;
        }
        // A null listing means the folder exists but its contents cannot be read, which is
        // reported as cantRead rather than cantWrite.
        if (dataDirectory.list() == null) {
            DebugLog.warning("Invalid data directory: can't list contents of top level data location: " + dataDirectory);
            return LockResult.cantRead;
        }
        // Write, check existence, delete, then write again: this tests both creating a new file
        // and recreating a name that was just deleted.
        File fileInTestFolder = new File(dataDirectory, "testCanWrite.txt");
        String text = "testCanWrite";

        try {
            FileUtilities.writeTextToFile(fileInTestFolder, text);
        } catch (IOException e) {
            DebugLog.warning("Invalid data directory: IOException writing to file 1: " + fileInTestFolder + ": " + e.getMessage());
            e.printStackTrace();
            // A disk-full error is recognised only by this exact text in the exception message;
            // every other IOException gives cantWrite.
            if(e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                return LockResult.notEnoughFreeSpace;
            }
            return LockResult.cantWrite;
        }
        if (!fileInTestFolder.exists()) {
            DebugLog.warning("Invalid data directory: test file doesn't exist 1: " + fileInTestFolder);
            return LockResult.cantWrite;
        }

        fileInTestFolder.delete();
        if (fileInTestFolder.exists()) {
            DebugLog.warning("Invalid data directory: test file not deleted: " + fileInTestFolder);
            return LockResult.cantWrite;
        }

        // The new text, "testCanWriteFile" with 16 characters, is also what the sub-folder tests
        // below write and size-check.
        text = "testCanWriteFile";
        try {
            FileUtilities.writeTextToFile(fileInTestFolder, text);
        } catch (IOException e) {
            DebugLog.warning("Invalid data directory: IOException writing to file 2: " + fileInTestFolder + ": " + e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if (!fileInTestFolder.exists()) {
            DebugLog.warning("Invalid data directory: test file doesn't exist 2: " + fileInTestFolder);
            return LockResult.cantWrite;
        }

        File testSubFolder = new File(dataDirectory, "testCanWrite.folder");

        // Clears a test folder that may remain from an earlier run, so that mkdirs below can
        // report real failures; mkdirs returns false if the folder already exists.
        FileUtilities.deleteDirectory(testSubFolder, ProgressListener.EMPTY);
        if (testSubFolder.exists()) {
            DebugLog.warning("Invalid data directory: test folder not deleted 1: " + testSubFolder);
            return LockResult.cantWrite;
        }

        if (!testSubFolder.mkdirs()) {
            DebugLog.warning("Invalid data directory: can't make dir: " + testSubFolder);
            return LockResult.cantWrite;
        }
        if (!testSubFolder.exists()) {
            DebugLog.warning("Invalid data directory: test folder doesn't exist: " + testSubFolder);
            return LockResult.cantWrite;
        }
        File fileInTestSubFolder = new File(testSubFolder, "testCanWrite");


        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder, text);
        } catch (IOException e) {
            DebugLog.warning("Invalid data directory: IOException writing to file 3: " + fileInTestSubFolder + ": " +
                    e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if (!fileInTestSubFolder.exists()) {
            DebugLog.warning("Invalid data directory: test file doesn't exist 3: " + fileInTestSubFolder);
            return LockResult.cantWrite;
        }
        // The byte length must equal the character count; for the 16-character text the file must
        // be exactly 16 bytes, which catches truncated writes.
        if (fileInTestSubFolder.length() != text.length()) {
            DebugLog.warning("Invalid data directory: Size=" + fileInTestSubFolder.length() + " but expected " + text.length() +
                    " for " + fileInTestSubFolder);
            return LockResult.cantWrite;
        }

        String[] list = testSubFolder.list();
        if (list == null) {
            DebugLog.warning("Invalid data directory: Can't list contents of data location sub-folder: " +
                    testSubFolder);
            return LockResult.cantRead;
        }
        fileInTestSubFolder.delete();
        if (fileInTestSubFolder.exists()) {
            DebugLog.warning("Invalid data directory: test file in subfolder not deleted: " + fileInTestSubFolder);
            return LockResult.cantWrite;
        }

        testSubFolder.delete();
        if (testSubFolder.exists()) {
            DebugLog.warning("Invalid data directory: test folder not deleted 2: " + testSubFolder);
            return LockResult.cantWrite;
        }

        // Further sub-folder tests: overwrite, delete and rewrite, plus a write into the local
        // database folder when it exists.
        if(!testSubfolderWrite(dataDirectory, text)) {
            return LockResult.cantWrite;
        }

        // Check if canonical path is okay for this directory.
        File canonical = new File(dataDirectory, "testCanonicalPath.txt");
        // The test file is deleted first. It is never created, so only resolving its canonical
        // path is tested.
        canonical.delete();
        if (canonical.exists()) {
            DebugLog.warning("Invalid data directory: canonical path doesn't exist: " + canonical);
            return LockResult.cantWrite;
        }
        boolean canoncialWorked = false;
        // Up to 10 attempts at 100 ms apart, so about one second in total, before the file system
        // is reported as badFileSystem.
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            try {
                canonical.getCanonicalPath();
                canoncialWorked = true;
                break;
            } catch (IOException e) {
                ThreadUtilities.sleep(100);
            }
        }
        if(!canoncialWorked) {
            DebugLog.warning("Invalid data directory: canonical path didn't work: " + canonical);
            return LockResult.badFileSystem;
        }
        // Ten write-and-rename rounds. The suffix is the round number only when x is 0, 3, 6 or 9,
        // so the other rounds reuse the unsuffixed A and B names that the previous round has just
        // deleted. Rounds 6 to 9 write a larger file.
        for (int x = 0; x < MAX_ATTEMPTS; x++) {
            String suffix = (x % 3 == 0) ? x + "" : "";
            File tempRenamable = new File(dataDirectory, "testWriteAndRenameA" + suffix + ".txt");
            File moveTargetName = new File(dataDirectory, "testWriteAndRenameB" + suffix + ".txt");

            // Leftovers from earlier runs or rounds are removed first; if they cannot be removed,
            // the result is cantWrite.
            tempRenamable.delete();
            moveTargetName.delete();
            if (tempRenamable.exists()) {
                DebugLog.warning("Invalid data directory: test rename fail 1");
                return LockResult.cantWrite;
            }
            if (moveTargetName.exists()) {
                DebugLog.warning("Invalid data directory: test rename fail 2");
                return LockResult.cantWrite;
            }
            String textToWrite = "GATTACA";
            if (x > 5) {
                // Repeating the 7-character text 10,000 times gives a 70,000-character file, which
                // exercises writes larger than a tiny file.
                textToWrite = CharSequenceUtilities.toString(CharSequenceUtilities.repeatedCharSequence(textToWrite, 10000)); //non-small file
            }
            try {
                FileUtilities.writeTextToFile(tempRenamable, textToWrite);
            } catch (IOException e) {
                DebugLog.warning("Invalid data directory: test rename fail 3: " + e.getMessage());
                e.printStackTrace();
                return LockResult.cantWrite;
            }
            if (!tempRenamable.exists()) {
                DebugLog.warning("Invalid data directory: test rename fail 4");
                return LockResult.badFileSystem;
            }
            // The size is checked before renaming, so a short write is reported as badFileSystem
            // and not blamed on the rename.
            if (tempRenamable.length() != textToWrite.length()) {
                DebugLog.warning("Invalid data directory: test rename fail 5");
                return LockResult.badFileSystem;
            }

            // A rename that fails even with retries is treated as a permission problem
            // (cantWrite). Wrong state after a rename that reported success is treated as
            // badFileSystem.
            boolean result = FileUtilities.renameToWithRetry(tempRenamable, moveTargetName);
            if (!result) {
                DebugLog.warning("Invalid data directory: test rename fail 6");
                return LockResult.cantWrite;
            }

            if (tempRenamable.exists()) {
                DebugLog.warning("Invalid data directory: test rename fail 7");
                return LockResult.badFileSystem;
            }
            if (!moveTargetName.exists()) {
                DebugLog.warning("Invalid data directory: test rename fail 8");
                return LockResult.badFileSystem;
            }
            if (moveTargetName.length() != textToWrite.length()) {
                DebugLog.warning("Invalid data directory: test rename fail 9");
                return LockResult.badFileSystem;
            }

            try {
                // Reading the content back checks that the renamed file holds exactly what was
                // written, not just the right length.
                String readText = FileUtilities.getTextFromFile(moveTargetName);
                if (!textToWrite.equals(readText)) {
                    DebugLog.warning("Invalid data directory: test rename fail 10");
                    return LockResult.badFileSystem;
                }
            } catch (IOException e) {
                DebugLog.warning("Invalid data directory: test rename fail 11: " + e.getMessage());
                e.printStackTrace();
                return LockResult.badFileSystem;
            }

            // Each round ends by deleting the target, so the next round starts from an empty name.
            FileUtilities.deleteFileOrDirectory(moveTargetName, FileUtilities.RetryPolicy.Now);
            if (moveTargetName.exists()) {
                DebugLog.warning("Invalid data directory: test rename fail 12");
                return LockResult.badFileSystem;
            }
        }

        // null signals that every check passed, following the contract in the method comment.
        return null;
    }

    /**
     * Returns false after logging on the first failed step; on success the sub-folder and its test
     * file remain in place.
     */
    private static boolean testSubfolderWrite(File dataDirectory, String text) {
        File testSubFolder2 = new File(dataDirectory, "testCanWrite.subFolder");

        testSubFolder2.mkdirs();
        if (!testSubFolder2.exists()) {
            DebugLog.warning("Invalid data directory: testSubFolder2 doesn't exist: " + testSubFolder2);
            return false;
        }
        File fileInTestSubFolder2 = new File(testSubFolder2, "testCanWrite");

        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, text);
        } catch (IOException e) {
            DebugLog.warning("Invalid data directory: IOException writing to fileInTestSubFolder2: " + fileInTestSubFolder2 + ": " +
                    e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (!fileInTestSubFolder2.exists()) {
            DebugLog.warning("Invalid data directory: fileInTestSubFolder2 doesn't exist: " + fileInTestSubFolder2);
            return false;
        }
        if (fileInTestSubFolder2.length() != text.length()) {
            DebugLog.warning("Invalid data directory: Size=" + fileInTestSubFolder2.length() + " but expected " + text.length() +
                    " for " + fileInTestSubFolder2);
            return false;
        }

        // Testing overwriting a file.
        text += "x";
        // text is now one character longer, for example 17 characters instead of 16, so the size
        // check below shows whether the overwrite replaced the old content.
        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, text);
        } catch (IOException e) {
            DebugLog.warning("Invalid data directory: IOException writing to fileInTestSubFolder2 2: " + fileInTestSubFolder2 +
                    ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (!fileInTestSubFolder2.exists()) {
            DebugLog.warning("Invalid data directory: fileInTestSubFolder2 doesn't exist 2: " + fileInTestSubFolder2);
            return false;
        }
        if (fileInTestSubFolder2.length() != text.length()) {
            DebugLog.warning("Invalid data directory: 2 Size=" + fileInTestSubFolder2.length() + " but expected " + text.length() +
                    " for " + fileInTestSubFolder2);
            return false;
        }
        // Deleting and rewriting the same name checks that a deleted file can be recreated in the
        // sub-folder.
        fileInTestSubFolder2.delete();
        if (fileInTestSubFolder2.exists()) {
            DebugLog.warning("Invalid data directory: fileInTestSubFolder2 not deleted: " + fileInTestSubFolder2);
            return false;
        }

        // Testing writing a file again.
        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, text);
        } catch (IOException e) {
            DebugLog.warning("Invalid data directory: IOException writing to fileInTestSubFolder2 3: " + fileInTestSubFolder2 +
                    ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (!fileInTestSubFolder2.exists()) {
            DebugLog.warning("Invalid data directory: fileInTestSubFolder2 doesn't exist 3: " + fileInTestSubFolder2);
            return false;
        }
        if (fileInTestSubFolder2.length() != text.length()) {
            DebugLog.warning("Invalid data directory: 3 Size=" + fileInTestSubFolder2.length() + " but expected " + text.length() +
                    " for " + fileInTestSubFolder2);
            return false;
        }

        // Only when the local database folder already exists is a write into it tested: any old
        // test file is removed first, then a new one is written.
        File localDatabaseFolder = new File(dataDirectory, ".localDatabase");
        if (localDatabaseFolder.exists()) {
            File testCanWriteFileInLocalDatabase = new File(localDatabaseFolder, "testCanWrite.dat");
            if (!FileUtilities.deleteFileOrDirectory(testCanWriteFileInLocalDatabase, true)) {
                DebugLog.warning("Invalid data directory: Can't delete testCanWriteFileInLocalDatabase: " +
                        testCanWriteFileInLocalDatabase);
                return false;
            }

            try {
                FileUtilities.writeTextToFile(testCanWriteFileInLocalDatabase, "testData");
            } catch(IOException e) {
                DebugLog.warning("Invalid data directory: IOException writing to testCanWriteFileInLocalDatabase: " +
                        testCanWriteFileInLocalDatabase + ": " + e.getMessage());
                return false;
            }

        }
        return true;
    }

    /**
     * Returns true when the data must not be used (the user quit or cancelled, or the move failed)
     * and false to carry on with the data where it now is.
     */
    private static boolean confirmUpgrade(boolean sameVersion, final String oldVersion, boolean systemWide) {
        // Without a GUI, a matching data version needs nothing. Otherwise the folder is released
        // and the data is moved without a backup; the inverted result of moveDataDirectory becomes
        // the answer.
        if (Geneious.isHeadless()) {
            if(sameVersion) {
                return false;
            }
            DataDirectoryLocker.releaseDataDirectory();
            return !DataDirectoryLocker.moveDataDirectory(BackupChoice.dontBackup, false, null);
        }

        boolean ultraNoLongerAvailable = GeneiousLicenseImplementation.licenseUnavailablePurelyBecauseOfTheUltraVersion();
        // A matching data version returns false at once unless the licence check failed for a
        // per-user folder, in which case the licence text below is built first.
        if ((!ultraNoLongerAvailable || systemWide) && sameVersion) {
            return false;
        }
        final JFrame parent;
        // For a per-user folder, an undecorated, transparent, centred frame is shown to serve as
        // the dialog's parent. System-wide runs pass null, which also makes moveDataDirectory work
        // without progress or result dialogs.
        if (!systemWide) {
            parent = new JeblFrame("Geneious");
            parent.setUndecorated(true);
            parent.getContentPane().setBackground(new Color(0, 0, 0, 0));
            WindowHelper.setupFrame(parent);
            parent.setLocationRelativeTo(null);
            parent.setVisible(true);
            parent.toFront();
        } else {
            parent = null;
        }

        String upgradeTitle = "Welcome to " + ProductInfo.getTitleName() + (ReleaseInfo.isBeta() ? " Beta" : "");

        String mainText = "";


        boolean hiveLicensesSupported = !ultraNoLongerAvailable;
        // The licence warning is shown only for per-user folders; it also switches the dialog icon
        // from a question to a warning.
        boolean hasInvalidLicense = !hiveLicensesSupported && !systemWide;

        boolean warningIcon = false;
        if (hasInvalidLicense) {
            mainText += "<b>License expired</b><br>" +
                    "Your license doesn't allow upgrade to " + ProductInfo.getUpgradeName() + ". " +
                    (ReleaseInfo.isBeta() ? "You can use the beta for a limited period, but after that, f" : "F") + "eatures will be " +
                    License.restrictedName(false) + " until you <a href=\"" + ProductInfo.urls.getPurchaseUpgradeUrl() + "\">purchase an upgrade</a>" +
                    " or <a href=\"" + LicenseUrls.getRequestTrialUrl() + "\">request a trial</a>.<br><br>";
            warningIcon = true;
        }

        // A matching data version ends here with false, before any dialog is shown.
        if (sameVersion) {
            return false;
        }

        final String upgradeLabel = "Continue";
        // The second button's text depends on scope, but both are handled the same way: any result
        // other than upgradeLabel counts as declining.
        final String downgradeLabel = systemWide ? "Cancel" : "Quit";
        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{upgradeLabel, downgradeLabel}, upgradeTitle, parent, warningIcon ?
                Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION);

        // Example: an old version of 8.1.5 is shown as 8.1.
        String warning = (systemWide ? "This" : "Your") + " data needs to be upgraded, meaning " + Geneious.getName() + " " + getMajorMinorVersion(oldVersion) + " will no longer be able to access it.";
        String oldVersionName = getMajorMinorVersion(oldVersion);

        // Beta runs for per-user folders, outside tests, offer a copy-or-empty choice instead of
        // the backup checkbox.
        final boolean isBeta = !TestGeneious.isRunningTest() && ReleaseInfo.isBeta() && !systemWide;

        if(isBeta) {
            warning += "<br><br>Because this is a beta, your " + oldVersionName + " data will be backed up automatically. " +
                    "Choose which data you want to use with " + ProductInfo.getDisplayName() + ":";
        }

        final String message = mainText + warning;

        // The dialog is built and answered inside the Runnable, so its choice and the optional
        // checkbox are passed back through these references.
        final AtomicReference<BackupChoice> choiceRef = new AtomicReference<BackupChoice>();
        final AtomicReference<JCheckBox> usageTrackingOptInCheckBox = new AtomicReference<JCheckBox>();

        // Runs the dialog code and waits for it to finish, so choiceRef is set before it is read
        // below.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                final JComponent messageComponent = Dialogs.createTextComponentForDialog(message, true, options);
                final OptionsPanel optionsPanel = new OptionsPanel(true, false);
                optionsPanel.addSpanningComponent(messageComponent);
                // The usage-tracking opt-in checkbox is added only if that prompt has never been
                // shown.
                if(!UsageTrackingPreferences.hasPromptBeenDisplayed()) {
                    usageTrackingOptInCheckBox.set(UsageTrackingPreferences.createOptInCheckBox());
                }
                if (isBeta) {
                    final JRadioButton backup = new JRadioButton("Copy my " + oldVersionName + " data", true);
                    final JRadioButton newDatabase = new JRadioButton("New empty database");
                    ButtonGroup group = new ButtonGroup();
                    group.add(backup);
                    group.add(newDatabase);
                    optionsPanel.addSpanningComponent(backup, false, GridBagConstraints.WEST);
                    optionsPanel.addSpanningComponent(newDatabase, false, GridBagConstraints.WEST);
                    if(usageTrackingOptInCheckBox.get() != null) {
                        optionsPanel.addGap();
                        optionsPanel.addSpanningComponent(usageTrackingOptInCheckBox.get(), false, GridBagConstraints.WEST);
                    }

                    Object result = Dialogs.showDialog(options, optionsPanel);
                    // Continue maps the selected radio button to backup or newDatabase; anything
                    // else leaves the choice null, which means declined.
                    if (result.equals(upgradeLabel)) {
                        choiceRef.set(backup.isSelected() ? BackupChoice.backup : BackupChoice.newDatabase);
                    } else {
                        choiceRef.set(null);
                    }
                } else {
                    final JCheckBox backupCheckBox = new JCheckBox("<html>Keep a backup " +
                            "<font color=\"gray\">(for " + Geneious.getName() + " " + oldVersionName + ")</font></html>", true);
                    optionsPanel.addSpanningComponent(backupCheckBox, false, GridBagConstraints.WEST);
                    if(usageTrackingOptInCheckBox.get() != null) {
                        optionsPanel.addGap();
                        optionsPanel.addSpanningComponent(usageTrackingOptInCheckBox.get(), false, GridBagConstraints.WEST);
                    }
                    Object result = Dialogs.showDialog(options, optionsPanel);

                    if (result.equals(upgradeLabel)) {
                        // Continue with the box ticked gives backup; unticked gives dontBackup, so
                        // the data is upgraded without a copy.
                        choiceRef.set(backupCheckBox.isSelected() ? BackupChoice.backup : BackupChoice.dontBackup);
                    } else {
                        choiceRef.set(null);
                    }
                }
            }
        });


        // Declined: the folder is released, the helper frame is closed, and true is returned so
        // lockDataDirectory reports upgradeDeclined.
        if (choiceRef.get() == null) {
            releaseDataDirectory();
            if (parent != null) {
                parent.dispose();
            }
            return true;
        }

        // The lock is released before moving, because moveDataDirectory may rename or copy the
        // folder and takes the lock again at its end.
        releaseDataDirectory();
        boolean result = !DataDirectoryLocker.moveDataDirectory(choiceRef.get(), systemWide, parent);
        if (parent != null) {
            parent.dispose();
        }
        // The opt-in choice is saved and the prompt marked as shown only on this path, after the
        // user pressed Continue.
        if(usageTrackingOptInCheckBox.get() != null) {
            UsageTrackingPreferences.setTrackingEnabled(usageTrackingOptInCheckBox.get().isSelected());
            UsageTrackingPreferences.markDisplayed();
        }
        return result;
    }

    /**
     * Keeps the first two numeric parts of a version that begins with three. Example: "9.1.8"
     * gives "9.1" and "10.2.3-beta" gives "10.2", while "9.1" does not match and is returned
     * unchanged.
     */
    public static String getMajorMinorVersion(String oldVersion) {
        Pattern pattern = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+");
        Matcher matcher = pattern.matcher(oldVersion);

        if(matcher.find()) {
            return matcher.group(1);
        }

        return oldVersion;
    }

    /**
     * backup copies the data first, dontBackup upgrades in place or by rename, and newDatabase
     * starts with an empty folder.
     */
    private static enum BackupChoice {
        backup, dontBackup, newDatabase;
    }

    /*
    Moves the Geneious data directory, returning false if the operation was cancelled or failed.
     */
    private static boolean moveDataDirectory(BackupChoice backupChoice, final boolean systemWideDatabase, JFrame parent) {
        // Progress and result dialogs are used only when a parent frame exists and the run has a
        // GUI; otherwise messages go to the log.
        final boolean gui = parent != null && !Geneious.isHeadless();
        File oldDatabaseFolder = GeneiousDirectories.getDataDirectory();
        String newDatabaseName = GeneiousDirectories.getDataDirectoryName(false);
        // For a system-wide backup, the copy is named after the current folder with " backup"
        // appended.
        if (systemWideDatabase && backupChoice.equals(BackupChoice.backup)) {
            newDatabaseName = oldDatabaseFolder.getName() + " backup";
        }
        // A data folder at a drive root has no parent in which to create a sibling. Nothing is
        // moved and the user's Continue or Cancel answer is returned; dontBackup returns true with
        // no dialog.
        File newDatabaseFolder2 = oldDatabaseFolder.getParentFile();
        if(newDatabaseFolder2 == null) {
            //rare. Root of hard drive, for example
            String subTitle = "because your existing data folder is at the root of a hard drive." +
                    " Earlier versions of Geneious will not be able to access this data folder if you continue now." +
                    " It is recommended to manually back up your data before proceeding.";

            boolean result = true;
            if(backupChoice.equals(BackupChoice.backup)) {
                result = Dialogs.showContinueCancelDialog("Geneious can't create a backup of your data " + subTitle,
                        "Can't create backup", parent, Dialogs.DialogIcon.WARNING);
            } else if(backupChoice.equals(BackupChoice.newDatabase)) {
                result = Dialogs.showContinueCancelDialog("Geneious can't create a new empty database " + subTitle,
                        "Can't create new empty database", parent, Dialogs.DialogIcon.WARNING);
            }
            return result;
        }

        File newDatabaseFolder = new File(newDatabaseFolder2, newDatabaseName);

        int extraNumber = 1;
        // Find a folder name that isn't taken yet
        while (newDatabaseFolder.exists()) {
            newDatabaseFolder = new File(newDatabaseFolder2, newDatabaseName + " " + ++extraNumber);
        }

        DebugLog.info("moveDataDirectory from " + oldDatabaseFolder + " to " + newDatabaseFolder +
                " backupChoice=" + backupChoice);

        String message;
        // Backup copies the whole folder into the new sibling folder. Per-user runs then switch to
        // the copy, leaving the original for the older version; system-wide runs keep using the
        // original.
        if (backupChoice.equals(BackupChoice.backup)) {
            newDatabaseFolder.mkdirs();

            try {
                ProgressListener progressListener = gui ? new ProgressFrame("Backing up data", "") : ProgressFrame.EMPTY;
                FileUtilities.copyDirectory(oldDatabaseFolder, newDatabaseFolder, false, progressListener);
                // Cancelling the copy deletes the partial copy, releases the folder and reports
                // failure.
                if (progressListener.isCanceled()) {
                    FileUtilities.deleteDirectory(newDatabaseFolder, new ProgressFrame("Backup canceled", "Cleaning up...."));
                    DataDirectoryLocker.releaseDataDirectory();
                    return false;
                }
            } catch (IOException e) {
                FileUtilities.deleteDirectory(newDatabaseFolder, ProgressListener.EMPTY);
                boolean result;
                if (gui) {
                    String subTitle = ProductInfo.getProductName() + " failed to create a backup of your data. " +
                            "Do you wish to continue " +
                            "(and lose the ability to downgrade)?\n\n" +
                            "Details: " + e.getMessage();
                    Object response = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Quit"},
                            "Backup Failed", parent, Dialogs.DialogIcon.WARNING), subTitle);
                    result = "Continue".equals(response);
                } else {
                    result = true;
                }
                if (result) { // Continue
                    GeneiousDirectories.initializeDirectories(oldDatabaseFolder); // Reset the directories to what they were before
                    try {
                        return DataDirectoryLocker.acquireFileLock() == LockResult.success || Geneious.isServer();
                    } catch (IOException e1) {
                        return false;
                    }
                } else {
                    releaseDataDirectory();
                    return false;
                }
            }

            if (systemWideDatabase) {
                message = "Your data was successfully backed up to " + newDatabaseFolder;
            } else {
                GeneiousDirectories.setDataDirectory(newDatabaseFolder);

                message = "Your data was successfully backed up.\n\n" +
                        "If you wish to downgrade in future, any changes you make in the new version will be lost.\n\n" +
                        "If you decide to continue using this version you can safely delete the backup from " + oldDatabaseFolder;
            }
        } else if (backupChoice.equals(BackupChoice.newDatabase)) {
            // The new empty folder must be created here; the data folder is switched only after
            // that succeeds, so on failure it still points to the old data.
            if (!newDatabaseFolder.mkdirs()) {
                Dialogs.showMessageDialog(ProductInfo.getProductName() + " failed to create a new database at " + newDatabaseFolder.getAbsolutePath() + ".\n\n" +
                        "Please ensure that " + newDatabaseFolder.getParentFile().getAbsolutePath() + " is writable and try again. " +
                        "If the problem persists, please contact support@vendor.example.", "Failed to Create Database", parent, Dialogs.DialogIcon.ERROR);
                return false;
            }
            GeneiousDirectories.setDataDirectory(newDatabaseFolder); //since we checked new folder was created fine.
            message = "Your new database has been created.";
        } else {
            // dontBackup: system-wide data stays where it is. A per-user folder is renamed to the
            // new name, so the older version finds no data; if the rename fails, the old folder is
            // reinitialized and kept.
            if (systemWideDatabase) {
                message = "Your data has been upgraded for this version of Geneious.";
            } else {
                newDatabaseFolder.getParentFile().mkdirs();
                boolean success = oldDatabaseFolder.renameTo(newDatabaseFolder); //avoid copying the directory
                if (!success) {
                    GeneiousDirectories.initializeDirectories(oldDatabaseFolder); //clean up
                    message = "Your data has been upgraded for this version of Geneious.\n\n" +
                        "If you downgrade, the previous version of Geneious will not be able to access your data.";
                } else {
                    GeneiousDirectories.setDataDirectory(newDatabaseFolder);//again, to be safe, set this only if it succeeded
                    message = "Your data has been upgraded for this version of Geneious.\n\n" +
                            "If you downgrade, the previous version of Geneious will start with no data.";
                }
            }
        }

        if (gui) {
            Dialogs.showMessageDialog(message, "Message", parent, Dialogs.DialogIcon.INFORMATION);
        } else {
            DebugLog.info(message);
        }

        // The lock is taken again on whichever folder is now current, whether the copy, the new
        // folder, the renamed folder or the original. Server mode counts as success even if
        // locking fails.
        try {
            return DataDirectoryLocker.acquireFileLock() == LockResult.success || Geneious.isServer();
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Valid only once lockDataDirectory has reached a result; before that, the flag would be
     * meaningless, so the call throws IllegalStateException.
     */
    public static boolean isFirstTimeRunningThisVersion() {
        if(!initialized) {
            throw new IllegalStateException("Can't call isFirstTimeRunningThisVersion this early");
        }
        return firstTimeRunningThisVersion;
    }
}
