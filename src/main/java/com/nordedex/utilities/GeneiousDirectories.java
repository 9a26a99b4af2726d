package com.nordedex.utilities;

import com.nordedex.geneious.common.ProductInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The data location (the folder holding the user's documents and preferences) and the folders and files in it.
 * <p>
 * The location comes from the system property "dataLocation" when set, else from the computer's settings (where
 * {@link #setDataDirectory} keeps it), else it is the default folder in the user's home folder. A data location is
 * marked by a marker file holding the version that created it and the version that last used it.
 */
public class GeneiousDirectories {
    static final String MARKER_FILE_NAME = "data_location.properties";
    private static final String DATA_DIRECTORY_KEY = "dataDirectory";
    private static final String CREATING_VERSION_KEY = "creatingVersion";
    private static final String LAST_USED_VERSION_KEY = "lastUsedVersion";
    private static final String TEMP_FOLDER_NAME = ".temp";
    private static final String LOCAL_DATABASE_FOLDER_NAME = ".localDatabase";

    private static File dataDirectory = null;
    private static boolean defaultsRestored = false;

    private static Preferences getSettings() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(GeneiousDirectories.class);
    }

    /** The data location (it may not exist yet). */
    public static synchronized File getDataDirectory() {
        if (dataDirectory == null) {
            dataDirectory = findDataDirectory();
        }
        return dataDirectory;
    }

    private static File findDataDirectory() {
        String pinned = System.getProperty("dataLocation");
        if (pinned != null) {
            return new File(pinned).getAbsoluteFile();
        }
        String stored = getSettings().get(DATA_DIRECTORY_KEY, null);
        if (stored != null) {
            return new File(stored);
        }
        return new File(System.getProperty("user.home"), getDataDirectoryName(true));
    }

    /**
     * Makes the folder the data location and remembers it in the computer's settings. It is not created here.
     */
    public static synchronized void setDataDirectory(File directory) {
        dataDirectory = directory.getAbsoluteFile();
        getSettings().put(DATA_DIRECTORY_KEY, dataDirectory.getPath());
    }

    /**
     * The name of a data location folder: "&lt;product&gt; Data", or with versionIndependent false
     * "&lt;product&gt; &lt;major.minor version&gt; Data" (the folder a new version's data is moved to).
     */
    public static String getDataDirectoryName(boolean versionIndependent) {
        return ProductInfo.getProductName() + (versionIndependent ? "" : " " + ProductInfo.getMajorMinorVersion()) + " Data";
    }

    /** A file in the data location. */
    public static File getDataFile(String name) {
        return new File(getDataDirectory(), name);
    }

    /** A folder in the data location, created if needed. */
    public static File getDirectory(String name) {
        File directory = getDataFile(name);
        directory.mkdirs();
        return directory;
    }

    /** A folder in the data location for what the user develops (such as wrapper plugins); created if needed. */
    public static File getDevelopmentDirectory(String name) {
        return getDirectory(name);
    }

    /** The folder for temporary files, in the data location; created if needed. */
    public static File getTempDirectory() {
        return getDirectory(TEMP_FOLDER_NAME);
    }

    /** The path of the local database's folder, which document locations in it start with. */
    public static String getLocalDatabaseDataPrefix() {
        return getDataFile(LOCAL_DATABASE_FOLDER_NAME).getPath();
    }

    /** The file that marks a folder as a data location. */
    public static File getMarkerFile(File directory) {
        return new File(directory, MARKER_FILE_NAME);
    }

    /** True when the folder holds a data location (its marker file, or the user preferences of one). */
    public static boolean isDataDirectory(File directory) {
        return getMarkerFile(directory).isFile() || new File(directory, FilePreferencesFactory.USER_PREFERENCES_FILE_NAME).isFile();
    }

    /**
     * Creates the folder (if needed) and marks it as a data location created by this version.
     *
     * @return false when it could not be created or written to
     */
    public static boolean initializeDataDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        File marker = getMarkerFile(directory);
        if (marker.isFile()) {
            return marker.canWrite();
        }
        Properties properties = new Properties();
        properties.setProperty(CREATING_VERSION_KEY, ProductInfo.getVersion());
        return writeMarker(directory, properties);
    }

    /**
     * Uses the folder as the data location for this run (without remembering it), creating it, its marker and its
     * temp folder as needed.
     *
     * @return false when the folders could not be created
     */
    public static boolean initializeDirectories(File directory) {
        synchronized (GeneiousDirectories.class) {
            dataDirectory = directory.getAbsoluteFile();
        }
        if (!initializeDataDirectory(directory)) {
            return false;
        }
        return ensureDirectories();
    }

    /** Creates the data location and its temp folder when they are missing; false if that fails. */
    public static boolean ensureDirectories() {
        File data = getDataDirectory();
        File temp = new File(data, TEMP_FOLDER_NAME);
        return (data.isDirectory() || data.mkdirs()) && (temp.isDirectory() || temp.mkdirs());
    }

    /** The version that last used the data location, or null when unknown. */
    public static String getLastUsedVersion() {
        return readMarker(getDataDirectory()).getProperty(LAST_USED_VERSION_KEY);
    }

    /** The version that created the data location, or null when unknown (e.g. created by an old version). */
    public static String getCreatingVersion() {
        return readMarker(getDataDirectory()).getProperty(CREATING_VERSION_KEY);
    }

    /**
     * Records this version as the last to use the data location and writes the preferences.
     *
     * @throws BackingStoreException when the marker or the preferences can't be written
     */
    public static void savePreferences() throws BackingStoreException {
        File directory = getDataDirectory();
        Properties properties = readMarker(directory);
        properties.setProperty(LAST_USED_VERSION_KEY, ProductInfo.getVersion());
        if (!writeMarker(directory, properties)) {
            throw new BackingStoreException("Could not write " + getMarkerFile(directory));
        }
        Preferences.userRoot().flush();
        getSettings().flush();
    }

    /** Records that the preferences were just reset to their defaults. */
    public static void setDefaultsRestored(boolean restored) {
        defaultsRestored = restored;
    }

    /**
     * Reads the data location again from the settings and makes the user preferences be read again from it.
     */
    public static void reload() {
        synchronized (GeneiousDirectories.class) {
            dataDirectory = null;
        }
        FilePreferencesFactory.reloadUserPreferences();
    }

    private static Properties readMarker(File directory) {
        Properties properties = new Properties();
        File marker = getMarkerFile(directory);
        if (marker.isFile()) {
            try {
                InputStream in = new FileInputStream(marker);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("Could not read " + marker + ": " + e.getMessage());
            }
        }
        return properties;
    }

    private static boolean writeMarker(File directory, Properties properties) {
        try {
            OutputStream out = new FileOutputStream(getMarkerFile(directory));
            try {
                properties.store(out, ProductInfo.getProductName() + " data location");
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
