package com.nordedex.iseek.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * A place where a licence key and its licensee are kept between runs: a properties file with the entries
 * "key" and "licensee".
 */
public abstract class LicenseFileLoader {
    private static final String KEY = "key";
    private static final String LICENSEE = "licensee";

    /**
     * A licence was kept but can't be used.
     */
    public static class LicenseLoadException extends InvalidLicenseException {
        public LicenseLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** @return the file the licence is kept in */
    abstract File getFile();

    /**
     * @return values kept under the given names in the licence preferences
     */
    static StoredValue[] getStoredValues(String... names) {
        Preferences node = Preferences.userNodeForPackage(LicenseFileLoader.class);
        StoredValue[] values = new StoredValue[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = new StoredValue(node, names[i]);
        }
        return values;
    }

    /**
     * @param question whether the user may be asked questions while loading
     * @return the kept licence, or null if none is kept
     * @throws LicenseLoadException if a licence is kept but can't be read or used
     */
    LicenseContext load(boolean question) throws LicenseLoadException {
        File file = getFile();
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new LicenseLoadException("Could not read the license in " + file + ": " + e.getMessage(), e);
        }
        String key = properties.getProperty(KEY);
        if (key == null) {
            return null;
        }
        try {
            LicenseInformation info = LicenseWithKey.parseLicense(key.trim(), properties.getProperty(LICENSEE, ""));
            return new LicenseContext(new LicenseSource2(), info);
        } catch (InvalidLicenseException e) {
            throw new LicenseLoadException("The license in " + file + " can't be used: " + e.getMessage(), e);
        }
    }

    /** Keeps the licence's key and licensee in the file. Failures are only logged: the licence stays in use for this run. */
    void save(LicenseInformation info) {
        if (!info.hasKey()) {
            return;
        }
        File file = getFile();
        Properties properties = new Properties();
        properties.setProperty(KEY, info.getKey());
        properties.setProperty(LICENSEE, info.getLicenseeName() == null ? "" : info.getLicenseeName());
        try {
            File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("can't create " + folder);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            unnamed.DebugLog.warn("Could not keep the license in " + file + ": " + e.getMessage());
        }
    }

    /**
     * Removes the kept licence.
     * @return true if a licence was removed
     * @throws SecurityException if the file can't be removed for lack of permission
     */
    public boolean release() {
        File file = getFile();
        if (!file.exists()) {
            return false;
        }
        if (!file.delete()) {
            throw new SecurityException("No permission to delete " + file);
        }
        return true;
    }
}
