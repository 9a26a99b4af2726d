package com.nordedex.utilities;

import com.nordedex.geneious.common.ProductInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * A java.util.prefs PreferencesFactory (selected with the system property java.util.prefs.PreferencesFactory) that
 * keeps the user's preferences in the file user_preferences.xml in the data location, so they move and are backed up
 * with the data.
 * <p>
 * Until the data location is locked the user preferences are neither read nor written: reading and writing are
 * switched on by the program ({@link #setAllowPreferenceReading}, {@link #setAllowPreferenceWriting}). Changes made
 * meanwhile are kept in memory and written once writing is allowed.
 * <p>
 * Settings that belong to the computer rather than to a data location (the data location itself, window placement,
 * memory settings) live in a second tree, {@link #originalPreferencesFactoryUserNodeForPackage}, stored in
 * settings.xml in the settings folder in the user's home folder, written as soon as they change.
 */
public class FilePreferencesFactory implements PreferencesFactory {
    /** The file, in the data location, that holds the user preferences. */
    public static final String USER_PREFERENCES_FILE_NAME = "user_preferences.xml";
    private static final String SETTINGS_FILE_NAME = "settings.xml";
    private static final long FLUSH_INTERVAL_MILLIS = 30 * 1000L;

    private static volatile boolean allowPreferenceReading = false;
    private static volatile boolean allowPreferenceWriting = false;
    private static Timer flushTimer = null;

    private static final Store userStore = new Store(false) {
        File getFile() {
            return new File(GeneiousDirectories.getDataDirectory(), USER_PREFERENCES_FILE_NAME);
        }
    };
    private static final Store settingsStore = new Store(true) {
        File getFile() {
            return new File(getSettingsDirectory(), SETTINGS_FILE_NAME);
        }
    };
    private static final FilePreferences userRoot = new FilePreferences(null, "", userStore);
    private static final FilePreferences settingsRoot = new FilePreferences(null, "", settingsStore);

    public Preferences userRoot() {
        return userRoot;
    }

    /** This program keeps no preferences for all users; the system root shares the settings file. */
    public Preferences systemRoot() {
        return settingsRoot;
    }

    /**
     * The folder in the user's home folder for the settings of this computer: the folder named by the system
     * property "settingsLocation" when set, else ".&lt;short product name&gt;" in the home folder.
     */
    static File getSettingsDirectory() {
        String location = System.getProperty("settingsLocation");
        if (location != null) {
            return new File(location);
        }
        return new File(System.getProperty("user.home"), "." + ProductInfo.getShortName().toLowerCase(java.util.Locale.ENGLISH).replace(' ', '_'));
    }

    /** The node for the class's package in the computer's settings (not those of the data location). */
    public static Preferences originalPreferencesFactoryUserNodeForPackage(Class<?> c) {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        String path = dot < 0 ? "/<unnamed>" : "/" + name.substring(0, dot).replace('.', '/');
        return settingsRoot.node(path);
    }

    public static boolean isAllowPreferenceReading() {
        return allowPreferenceReading;
    }

    public static void setAllowPreferenceReading(boolean allow) {
        allowPreferenceReading = allow;
    }

    /** Switching writing on writes the changes made so far. */
    public static void setAllowPreferenceWriting(boolean allow) {
        allowPreferenceWriting = allow;
        if (allow) {
            try {
                userStore.write();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /** True when the user preferences were read from an existing file in the data location. */
    public static boolean isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile() {
        return userStore.loadedFromExistingFile();
    }

    /** Writes changed user preferences every 30 seconds from now on. */
    public static synchronized void startFlushingTimer() {
        if (flushTimer != null) {
            return;
        }
        flushTimer = new Timer("PreferencesFlusher", true);
        flushTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    userStore.write();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
            }
        }, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS);
    }

    /** Stops the timer and writes what has changed. */
    public static void shutdown() {
        synchronized (FilePreferencesFactory.class) {
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer = null;
            }
        }
        try {
            userStore.write();
            settingsStore.write();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the user preferences held in memory, so they are read again (from the data location current then) on
     * next use. Unwritten changes are lost.
     */
    static void reloadUserPreferences() {
        userStore.reset();
    }

    /**
     * All nodes and values of one preferences tree, and the file they are kept in. A node is stored as its absolute
     * path; its values as the properties "path//key" (node names never contain "/", so the first "//" ends the path).
     */
    static abstract class Store {
        private static final String KEY_SEPARATOR = "//";
        private final boolean alwaysReadAndWrite;
        private final Map<String, Map<String, String>> nodes = new LinkedHashMap<String, Map<String, String>>();
        private final Set<String> removedNodes = new LinkedHashSet<String>();
        private final Set<String> removedKeys = new LinkedHashSet<String>();
        private boolean loaded = false;
        private boolean loadedFromExistingFile = false;
        private boolean dirty = false;
        private File loadedFrom = null;

        Store(boolean alwaysReadAndWrite) {
            this.alwaysReadAndWrite = alwaysReadAndWrite;
        }

        abstract File getFile();

        private boolean mayRead() {
            return alwaysReadAndWrite || allowPreferenceReading;
        }

        private boolean mayWrite() {
            return alwaysReadAndWrite || allowPreferenceWriting;
        }

        synchronized boolean loadedFromExistingFile() {
            ensureLoaded();
            return loadedFromExistingFile;
        }

        synchronized void reset() {
            nodes.clear();
            removedNodes.clear();
            removedKeys.clear();
            loaded = false;
            loadedFromExistingFile = false;
            dirty = false;
            loadedFrom = null;
        }

        /** Reads the file (once reading is allowed); values set before that win over the file's. */
        private void ensureLoaded() {
            if (loaded || !mayRead()) {
                return;
            }
            loaded = true;
            File file = getFile();
            loadedFrom = file;
            if (!file.isFile()) {
                return;
            }
            Properties properties = new Properties();
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    properties.loadFromXML(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("Could not read the preferences file " + file + ": " + e.getMessage());
                loaded = false;
                return;
            }
            for (String name : properties.stringPropertyNames()) {
                int separator = name.indexOf(KEY_SEPARATOR);
                String path = separator < 0 ? name : name.substring(0, separator);
                if (removedNodes.contains(path)) {
                    continue;
                }
                Map<String, String> values = nodeValues(path, true);
                if (separator >= 0) {
                    String key = name.substring(separator + KEY_SEPARATOR.length());
                    if (!values.containsKey(key) && !removedKeys.contains(name)) {
                        values.put(key, properties.getProperty(name));
                    }
                }
            }
            loadedFromExistingFile = true;
        }

        private Map<String, String> nodeValues(String path, boolean create) {
            Map<String, String> values = nodes.get(path);
            if (values == null && create) {
                values = new LinkedHashMap<String, String>();
                nodes.put(path, values);
                String parent = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : (path.isEmpty() ? null : "");
                if (parent != null && !nodes.containsKey(parent)) {
                    nodeValues(parent, true);
                }
            }
            return values;
        }

        synchronized void createNode(String path) {
            ensureLoaded();
            removedNodes.remove(path);
            if (!nodes.containsKey(path)) {
                nodeValues(path, true);
                dirty = true;
            }
        }

        synchronized String get(String path, String key) {
            ensureLoaded();
            Map<String, String> values = nodes.get(path);
            return values == null ? null : values.get(key);
        }

        synchronized void put(String path, String key, String value) {
            ensureLoaded();
            nodeValues(path, true).put(key, value);
            removedKeys.remove(path + KEY_SEPARATOR + key);
            dirty = true;
            if (alwaysReadAndWrite) {
                writeQuietly();
            }
        }

        synchronized void remove(String path, String key) {
            ensureLoaded();
            if (!loaded) {
                removedKeys.add(path + KEY_SEPARATOR + key);
                dirty = true;
            }
            Map<String, String> values = nodes.get(path);
            if (values != null && values.remove(key) != null) {
                dirty = true;
                if (alwaysReadAndWrite) {
                    writeQuietly();
                }
            }
        }

        synchronized String[] keys(String path) {
            ensureLoaded();
            Map<String, String> values = nodes.get(path);
            return values == null ? new String[0] : values.keySet().toArray(new String[0]);
        }

        synchronized String[] childNames(String path) {
            ensureLoaded();
            String prefix = path.equals("") ? "/" : path + "/";
            Set<String> names = new LinkedHashSet<String>();
            for (String p : nodes.keySet()) {
                if (p.startsWith(prefix) && p.length() > prefix.length()) {
                    String rest = p.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    names.add(slash < 0 ? rest : rest.substring(0, slash));
                }
            }
            return names.toArray(new String[0]);
        }

        synchronized void removeNode(String path) {
            ensureLoaded();
            List<String> toRemove = new ArrayList<String>();
            for (String p : nodes.keySet()) {
                if (p.equals(path) || p.startsWith(path + "/")) {
                    toRemove.add(p);
                }
            }
            for (String p : toRemove) {
                nodes.remove(p);
                removedNodes.add(p);
            }
            dirty = true;
            if (alwaysReadAndWrite) {
                writeQuietly();
            }
        }

        private void writeQuietly() {
            try {
                write();
            } catch (BackingStoreException e) {
                System.err.println(e.getMessage());
            }
        }

        /**
         * Writes the tree to its file if it changed and writing (and, for the user preferences, reading) is allowed;
         * otherwise does nothing.
         */
        synchronized void write() throws BackingStoreException {
            if (!dirty || !mayWrite()) {
                return;
            }
            ensureLoaded();
            if (!loaded) {
                // the file could not be read first, so writing would lose the values in it
                return;
            }
            File file = loadedFrom != null && !alwaysReadAndWrite ? loadedFrom : getFile();
            Properties properties = new Properties();
            for (Map.Entry<String, Map<String, String>> node : nodes.entrySet()) {
                if (node.getValue().isEmpty()) {
                    properties.setProperty(node.getKey(), "");
                }
                for (Map.Entry<String, String> value : node.getValue().entrySet()) {
                    properties.setProperty(node.getKey() + KEY_SEPARATOR + value.getKey(), value.getValue());
                }
            }
            File folder = file.getAbsoluteFile().getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new BackingStoreException("Could not create the folder " + folder);
            }
            File temp = new File(folder, file.getName() + ".tmp");
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
                try {
                    properties.storeToXML(out, "Preferences");
                } finally {
                    out.close();
                }
                if (file.exists() && !file.delete()) {
                    throw new IOException("Could not replace " + file);
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Could not rename " + temp + " to " + file);
                }
            } catch (IOException e) {
                temp.delete();
                throw new BackingStoreException(e);
            }
            dirty = false;
            loadedFrom = file;
        }
    }

    /** A node of a preferences tree kept in a Store. */
    static class FilePreferences extends AbstractPreferences {
        private final Store store;

        FilePreferences(FilePreferences parent, String name, Store store) {
            super(parent, name);
            this.store = store;
        }

        private String path() {
            return absolutePath().equals("/") ? "" : absolutePath();
        }

        protected void putSpi(String key, String value) {
            store.put(path(), key, value);
        }

        protected String getSpi(String key) {
            return store.get(path(), key);
        }

        protected void removeSpi(String key) {
            store.remove(path(), key);
        }

        protected void removeNodeSpi() {
            store.removeNode(path());
        }

        protected String[] keysSpi() {
            return store.keys(path());
        }

        protected String[] childrenNamesSpi() {
            return store.childNames(path());
        }

        protected AbstractPreferences childSpi(String name) {
            FilePreferences child = new FilePreferences(this, name, store);
            store.createNode(child.path());
            return child;
        }

        protected void syncSpi() throws BackingStoreException {
            store.write();
        }

        protected void flushSpi() throws BackingStoreException {
            store.write();
        }

        /** Writes the whole tree once, not once per node. */
        public void flush() throws BackingStoreException {
            store.write();
        }

        public void sync() throws BackingStoreException {
            store.write();
        }
    }
}
