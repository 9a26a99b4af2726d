package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Installs plugin files into the plugins folder of the data location and removes them. A plugin is
 * a jar, a folder, or a .gplugin/.zip archive of its folder; it is loaded at the next start.
 */
public final class PluginInstaller {

    /**
     * The outcome of a check or an install.
     */
    public static final class PluginErrorInfo {
        public final boolean success;
        public final boolean restartRequired;
        public final String title;
        public final String message;
        public final String details;
        public final String notes;

        PluginErrorInfo(boolean success, boolean restartRequired, String title, String message, String details, String notes) {
            this.success = success;
            this.restartRequired = restartRequired;
            this.title = title;
            this.message = message;
            this.details = details;
            this.notes = notes;
        }

        static PluginErrorInfo failure(String title, String message, String details) {
            return new PluginErrorInfo(false, false, title, message, details, null);
        }
    }

    private PluginInstaller() {
    }

    /**
     * @return success if plugins can be installed: the plugins folder exists (or can be made) and can be written
     */
    public static PluginErrorInfo checkPrerequisites() {
        if (PluginDetailsText.canInstall()) {
            return new PluginErrorInfo(true, false, "Plugins Can Be Installed", "", null, null);
        }
        return PluginErrorInfo.failure("Cannot Install Plugins", "The plugins folder cannot be written to:\n" +
                PluginDetailsText.getPluginsDirectory().getAbsolutePath(), null);
    }

    /**
     * Copies (or, for .gplugin and .zip archives, unpacks) the plugin into the plugins folder,
     * replacing an installed copy of the same name. Notes come from a "notes.txt" file of the plugin (of the
     * first folder an archive unpacks).
     */
    public static PluginErrorInfo install(File file) {
        PluginErrorInfo prerequisites = checkPrerequisites();
        if (!prerequisites.success) {
            return prerequisites;
        }
        String name = file.getName();
        String lowerName = name.toLowerCase();
        File pluginsDirectory = PluginDetailsText.getPluginsDirectory();
        try {
            File installed = null;
            if (file.isDirectory()) {
                installed = new File(pluginsDirectory, name);
                FileUtilities.copyDirectory(file, installed, true, ProgressListener.EMPTY);
            } else if (lowerName.endsWith(".gplugin") || lowerName.endsWith(".zip")) {
                // An archive that holds no entries (a file of another kind) is not a plugin.
                List<File> unpacked = FileUtilities.unzip(file, pluginsDirectory, ProgressListener.EMPTY);
                installed = unpacked.isEmpty() ? null : unpacked.get(0);
            } else if (lowerName.endsWith(".jar")) {
                installed = new File(pluginsDirectory, name);
                FileUtilities.copyFile(file, installed, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
            }
            if (installed == null) {
                return PluginErrorInfo.failure("Not a Plugin", name + " is not a plugin file (.gplugin, .zip, .jar or a folder).", null);
            }
            PluginManager.registerInstalledPlugins(true);
            File notesFile = new File(installed, "notes.txt");
            String notes = notesFile.isFile() ? FileUtilities.getTextFromFile(notesFile) : null;
            return new PluginErrorInfo(true, true, "Plugin Installed", name + " was installed. Restart to use it.", null, notes);
        } catch (IOException e) {
            return PluginErrorInfo.failure("Plugin Install Failed", "Could not install " + name + ": " + e.getMessage(), e.toString());
        }
    }

    /**
     * Installs the plugin and tells the user the result.
     *
     * @param owner the component the dialogs belong to; may be null
     */
    public static void install(File file, Component owner) {
        PluginErrorInfo result = install(file);
        Dialogs.showMessageDialog(result.message, result.title, owner,
                result.success ? Dialogs.DialogIcon.INFORMATION : Dialogs.DialogIcon.WARNING);
    }

    /**
     * Stops the plugin and deletes its installed file or folder.
     */
    public static void uninstall(PluginInfo plugin) {
        PluginManager.shutdownPlugin(plugin.getPlugin());
        PluginManager.unregisterPlugin(plugin);
        if (plugin.getInstallFile() != null) {
            removePluginFile(plugin.getInstallFile());
        }
    }

    /**
     * @return true if the file or folder is gone
     */
    public static boolean removePluginFile(File pluginJarFileOrFolder) {
        return FileUtilities.deleteFileOrDirectory(pluginJarFileOrFolder, true);
    }

    /**
     * Shows the notes that came with an installed plugin.
     */
    public static void showNotes(PluginErrorInfo info, String title, Component owner) {
        Dialogs.showMessageDialog(info.notes == null ? "" : info.notes, title, owner, Dialogs.DialogIcon.INFORMATION);
    }
}
