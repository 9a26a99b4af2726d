/*
 * Holds what is known about one plugin: the plugin object, its class name and package, flags for
 * internal, hidden, flagged and loaded, where it was installed, a priority from 0 to 10, and a
 * cache of classes looked up through the plugin's class loader. The constructor derives the name,
 * package, internal flag and priority. The install file, directory and other flags are set
 * afterwards through the setters. Replacing the plugin empties the class cache, since later
 * lookups go through the new plugin's class loader.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.DebugLog;

public class PluginInfo {

    private GeneiousPlugin plugin;
    private boolean internal;
    private boolean hidden;
    private boolean flagged;
    private String pluginClassName;

    public GeneiousPlugin getPlugin() {
        return plugin;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isHidden() {
        return hidden;
    }

    public File getPluginDirectory() {
        return pluginDirectory;
    }



    private File pluginDirectory;

    private int priority;

    public static final int HIGHEST_PRIORITY = 10;
    public static final int LOWEST_PRIORITY = 0;

    private boolean loaded;

    private String packageName;

    public File getInstallFile() {
        return installFile;
    }

    /**
     * Any loaded plugin counts as external. Otherwise it is external only when its install file
     * path does not start with the plugins directory path, so a plugin with no install file is not
     * external.
     */
    public boolean isExternal() {
        if(loaded) {
            return true;
        }
        return installFile != null && !installFile.getPath().startsWith(PluginDetailsText.getPluginsDirectory().getPath());
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public PluginInfo(GeneiousPlugin plugin) {
        this.plugin = plugin;
        // With no plugin every field keeps its default, so the class name and package stay null
        // and the priority is 0.
        if(plugin == null) {
            return;
        }
        this.pluginClassName = plugin.getClass().getName();
        // A wrapper plugin is identified by its name instead of its class name, while the package
        // still comes from its real class.
        if(plugin instanceof WrapperPlugin) {
            this.pluginClassName = plugin.getName();
        }

        this.packageName = plugin.getClass().getPackage().getName();

        this.internal = PluginManager.isPluginEnabled(pluginClassName);

        this.hidden = false;

        this.pluginDirectory = null;

        // Priority starts at 5 and named plugins are raised or lowered; for example the classify
        // sequences plugin gets 4, as does any class name containing WorkflowsPlugin, while the
        // local database plugin gets 10.
        priority = 5;
        if(pluginClassName.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
            // the high priority plugins
            priority = HIGHEST_PRIORITY;
        } else if(pluginClassName.equals("com.nordedex.plugins.smartFolders.SmartFolderPlugin")) {
            priority = 9;
        }
        else if(pluginClassName.equals("com.nordedex.plugins.microsats.MicrosatsPlugin")) {
            // the low priority plugins
            priority = 1;
        } else if(pluginClassName.equals("com.nordedex.plugins.operationsTable.OperationsTablePlugin")) {
            priority = LOWEST_PRIORITY;
        } else if(pluginClassName.equals("com.nordedex.plugins.classifySequences.ClassifySequencesPlugin")) {
            priority --;
        } else if(pluginClassName.contains("WorkflowsPlugin")) {
            priority --;
        } else if(pluginClassName.equals("com.nordedex.plugins.bbtools.BBToolsPlugin")
                || pluginClassName.equals("com.nordedex.plugins.alignment.AlignmentPlugin")) {
            // the middle priority plugins
            priority --;
        }
    }

    private File installFile;

    /**
     * A directory install is its own plugin directory; a file such as a jar gives its parent
     * folder.
     */
    protected void setInstallFile(File file) {
        this.installFile = file;
        if(file.isDirectory()) {
            this.pluginDirectory = file;
        } else {
            this.pluginDirectory = file.getParentFile();
        }
    }

    protected void setPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
        classCache.clear();
    }

    protected void setInternal(boolean internal) {
        this.internal = internal;
    }

    protected void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String toString() {
        return plugin.getName();
    }

    public int getPriority() {
        return priority;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getPackageName() {
        return packageName;
    }

    private static class CachedClass {
        private Class clazz;

        private CachedClass(Class clazz) {
            this.clazz = clazz;
        }
    }

    private Map<String, CachedClass> classCache = new HashMap<String, CachedClass>();

    public Class getCachedClass(String className) {
        CachedClass cached = classCache.get(className);
        if(cached != null) {
            return cached.clazz;
        }
        return null;
    }

    public Class loadPluginClass(String className) {
        CachedClass cached = classCache.get(className);
        if(cached != null) {
            return cached.clazz;
        }

        ClassLoader classLoader = getPlugin().getClass().getClassLoader();
        try {
            Class clazz = classLoader.loadClass(className);
            DebugLog.log("Found class " + className + " in class loader of plugin " + getPluginClassName());
            classCache.put(className, new CachedClass(clazz));
            return clazz;
        } catch (ClassNotFoundException e) {
            // A failed lookup is cached as an entry holding null, so the class loader is asked
            // only once per name until the plugin is replaced; getCachedClass returns null both
            // for a cached miss and for a name never looked up.
            classCache.put(className, new CachedClass(null));
            return null;
        }
    }
}
