package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.utilities.GeneiousDirectories;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where plugins live, and the text that describes one.
 */
public final class PluginDetailsText {

    /** The major version of the plugin interface this program offers. */
    public static final int API_VERSION = 4;

    private static final List<File> extraPluginDirectories = new CopyOnWriteArrayList<File>();

    private PluginDetailsText() {
    }

    /**
     * Also loads the plugins in <code>directory</code> (a plugin developer's build folder) when
     * plugins are registered.
     */
    public static void loadPluginsFrom(File directory) {
        extraPluginDirectories.add(directory);
    }

    /**
     * @return the plugins folder, then the folders given to {@link #loadPluginsFrom}
     */
    public static List<File> getPluginDirectories() {
        List<File> directories = new ArrayList<File>();
        directories.add(getPluginsDirectory());
        directories.addAll(extraPluginDirectories);
        return directories;
    }

    /**
     * @return the folder plugins are installed into, under the data location
     */
    public static File getPluginsDirectory() {
        return new File(GeneiousDirectories.getDataDirectory(), "plugins");
    }

    /**
     * @return the folder the program runs from
     */
    public static File getInstallFolder() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * @return the data location
     */
    public static File getDataFolder() {
        return GeneiousDirectories.getDataDirectory();
    }

    /**
     * @return true if the plugins folder exists or can be made, and can be written to
     */
    public static boolean canInstall() {
        File directory = getPluginsDirectory();
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * @param minimumApiVersion the plugin's minimum interface version, such as "4.1"
     * @return true if its major version is not above {@link #API_VERSION}
     */
    public static boolean isApiVersionSupported(String minimumApiVersion) {
        if (minimumApiVersion == null) {
            return true;
        }
        String major = minimumApiVersion.trim().split("\\.")[0];
        try {
            return Integer.parseInt(major) <= API_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the plugin's details beyond its name, authors, description and version: its help text
     */
    public static String getDetails(GeneiousPlugin plugin) {
        return plugin.getHelp();
    }
}
