package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ActionRegistry;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginData;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.plugins.local.LocalDatabasePlugin;
import com.nordedex.plugins.usageTracking.UsageTrackingUploadPlugin;
import com.nordedex.utilities.GeneiousDirectories;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import unnamed.DebugLog;

/**
 * Registers the plugins, starts them (their services join the service tree) and stops them.
 */
public final class PluginManager {

    private static final Object pluginClassMarker = new Object();
    private static final List<PluginInfo> plugins = new ArrayList<PluginInfo>();
    private static final Map<GeneiousPlugin, List<GeneiousService>> startedServices = new IdentityHashMap<GeneiousPlugin, List<GeneiousService>>();
    private static final Map<GeneiousPlugin, List<DocumentOperation>> registeredOperations = new IdentityHashMap<GeneiousPlugin, List<DocumentOperation>>();
    private static final Map<GeneiousPlugin, SequenceAnnotationGenerator[]> registeredGenerators = new IdentityHashMap<GeneiousPlugin, SequenceAnnotationGenerator[]>();
    private static final List<DocumentFileImporter> registeredImporters = new ArrayList<DocumentFileImporter>();
    private static boolean builtInPluginsRegistered = false;
    private static WrapperPluginManager wrapperPluginManager;

    private static final String AUTO_START_KEY = "autoStartPlugins";

    private PluginManager() {
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(PluginManager.class);
    }

    /**
     * The lock held while plugins are started or stopped.
     */
    public static Object getPluginClassMarker() {
        return pluginClassMarker;
    }

    /**
     * Registers the plugins built into the program, the local database first, then the installed
     * plugins. Later calls do nothing.
     */
    public static void registerBuiltInPlugins() {
        synchronized (pluginClassMarker) {
            if (builtInPluginsRegistered) return;
            builtInPluginsRegistered = true;
            registerPlugin(new LocalDatabasePlugin());
            registerPlugin(new com.nordedex.fileimportexport.FileImportExportPlugin());
            registerPlugin(new AgentPlugin());
            registerPlugin(new UsageTrackingUploadPlugin());
            registerInstalledPlugins();
        }
    }

    /**
     * Adds a plugin, keeping the list ordered by priority (highest first).
     */
    public static void registerPlugin(GeneiousPlugin plugin) {
        register(new PluginInfo(plugin));
    }

    /**
     * Loads the plugins installed in the plugins folder and in the folders given to
     * {@link PluginDetailsText#loadPluginsFrom}, and the plugins given with extraPlugins=
     * ({@link ISeekMain#getExtraPluginPaths}). A plugin is a jar named after its plugin class
     * ("com.example.MyPlugin.jar"), or a folder of that name holding its jars. A folder holding
     * "pluginWrapper.xml" in the plugins folder is an installed wrapper plugin, made from its data as
     * {@link com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginFolder#start} does (the wrapper
     * plugin manager starts those of its own development folder). A plugin that cannot be loaded is
     * skipped.
     */
    public static void registerInstalledPlugins() {
        registerInstalledPlugins(false);
    }

    /**
     * @param restartRequired true for plugins installed while the program runs: they are marked loaded, so the
     * plugin table says a restart is required
     */
    static void registerInstalledPlugins(boolean restartRequired) {
        List<File> candidates = new ArrayList<File>();
        for (File directory : PluginDetailsText.getPluginDirectories()) {
            File[] files = directory.listFiles();
            if (files != null) candidates.addAll(Arrays.asList(files));
        }
        String[] extraPluginPaths = ISeekMain.getExtraPluginPaths();
        if (extraPluginPaths != null) {
            for (String path : extraPluginPaths) candidates.add(new File(path));
        }
        for (File candidate : candidates) {
            String name = candidate.getName();
            List<URL> jars = new ArrayList<URL>();
            String className;
            File wrapperDescriptor = new File(candidate, WrapperPluginManager.PLUGIN_DESCRIPTOR_FILE_NAME);
            try {
                if (candidate.isFile() && name.endsWith(".jar")) {
                    className = name.substring(0, name.length() - 4);
                    jars.add(candidate.toURI().toURL());
                } else if (wrapperDescriptor.isFile() && PluginDetailsText.getPluginsDirectory().equals(candidate.getParentFile())) {
                    WrapperPluginData data = new WrapperPluginData(candidate, wrapperDescriptor);
                    if (data.isApiVersionSupported() && !isRegistered(data.getName())) {
                        register(installedPlugin(WrapperPlugin.create(data), candidate, restartRequired));
                    }
                    continue;
                } else if (candidate.isDirectory() && !wrapperDescriptor.exists()) {
                    className = name;
                    File[] files = candidate.listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(".jar")) jars.add(file.toURI().toURL());
                    }
                } else {
                    continue;
                }
                if (isRegistered(className)) continue;
                URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), PluginManager.class.getClassLoader());
                GeneiousPlugin plugin;
                try {
                    plugin = (GeneiousPlugin) loader.loadClass(className).getDeclaredConstructor().newInstance();
                } catch (Exception | LinkageError e) {
                    loader.close();
                    throw e;
                }
                register(installedPlugin(plugin, candidate, restartRequired));
            } catch (Exception e) {
                DebugLog.warning("Could not load the plugin " + candidate + ": " + e);
            } catch (LinkageError e) {
                DebugLog.warning("Could not load the plugin " + candidate + ": " + e);
            }
        }
    }

    private static PluginInfo installedPlugin(GeneiousPlugin plugin, File installFile, boolean restartRequired) {
        PluginInfo info = new PluginInfo(plugin);
        info.setInstallFile(installFile);
        if (restartRequired) info.markLoaded();
        return info;
    }

    private static boolean isRegistered(String pluginClassName) {
        for (PluginInfo info : getPlugins()) {
            if (pluginClassName.equals(info.getPluginClassName())) return true;
        }
        return false;
    }

    /**
     * Forgets an uninstalled plugin.
     */
    public static void unregisterPlugin(PluginInfo info) {
        synchronized (pluginClassMarker) {
            plugins.remove(info);
        }
    }

    private static void register(PluginInfo info) {
        synchronized (pluginClassMarker) {
            plugins.add(info);
            Collections.sort(plugins, new Comparator<PluginInfo>() {
                public int compare(PluginInfo a, PluginInfo b) {
                    return b.getPriority() - a.getPriority();
                }
            });
        }
    }

    /**
     * Starts every registered, enabled plugin that is not started yet, highest priority first.
     */
    public static void initialise() {
        for (PluginInfo info : getPlugins()) {
            GeneiousPlugin plugin = info.getPlugin();
            boolean started;
            synchronized (pluginClassMarker) {
                started = startedServices.containsKey(plugin);
            }
            boolean autoStart = !info.isExternal() || getPreferences().getBoolean(AUTO_START_KEY, true);
            if (!started && autoStart && isPluginEnabled(info.getPluginClassName())) {
                initialisePlugin(plugin, plugin.getName(), info.getPluginDirectory());
            }
        }
        // The wrapper plugins made with the wrapper plugin manager start after the other plugins.
        synchronized (pluginClassMarker) {
            if (wrapperPluginManager == null) wrapperPluginManager = new WrapperPluginManager();
        }
        wrapperPluginManager.initializePlugins();
    }

    /**
     * Initializes the plugin with its own folder under the data location, adds its services to
     * the root of the service tree and registers its operations (annotation generators wrapped as
     * operations) and document actions.
     *
     * @param pluginDirectory the folder the plugin was installed from; null for built-in plugins
     */
    public static void initialisePlugin(GeneiousPlugin plugin, String name, File pluginDirectory) {
        synchronized (pluginClassMarker) {
            if (startedServices.containsKey(plugin)) return;
            // A wrapper plugin of the wrapper plugin manager's development folder (started with no plugin folder)
            // that is also installed under its name runs once, as the installed plugin.
            if (plugin instanceof WrapperPlugin && pluginDirectory == null && isRegistered(plugin.getName())) return;
            File userDirectory = new File(new File(GeneiousDirectories.getDataDirectory(), "pluginData"), plugin.getClass().getName());
            if (!userDirectory.isDirectory() && !userDirectory.mkdirs()) {
                DebugLog.warning("Could not create the folder of plugin " + name + ": " + userDirectory);
            }
            plugin.initialize(userDirectory, pluginDirectory);
            List<GeneiousService> services = new ArrayList<GeneiousService>(Arrays.asList(plugin.getServices()));
            startedServices.put(plugin, services);
            for (GeneiousService service : services) {
                SeekServiceRegistry.getSeekServices().notifyChildServiceAdded(service);
            }
            List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(plugin.getDocumentOperations()));
            SequenceAnnotationGenerator[] generators = plugin.getSequenceAnnotationGenerators();
            for (SequenceAnnotationGenerator generator : generators) {
                operations.add(new DocumentOperationAnnotationGeneratorWrapper(generator));
            }
            // The command line runs operations found in the operation registry, so they are registered
            // without a display too; document actions only belong to menus.
            registeredOperations.put(plugin, operations);
            for (DocumentOperation operation : operations) {
                OperationRegistry.registerOperation(operation);
            }
            if (!GraphicsEnvironment.isHeadless()) {
                for (DocumentAction action : plugin.getDocumentActions()) {
                    OperationRegistry.addDocumentAction(action);
                }
                // Each generator also gets its bulk action (AnnotationGeneratorAction) in the menus.
                registeredGenerators.put(plugin, generators);
                for (SequenceAnnotationGenerator generator : generators) {
                    ActionRegistry.addGenerator(generator);
                }
            }
        }
    }

    /**
     * Removes the plugin's services from the service tree and shuts them down, and removes its
     * operations and actions.
     */
    public static void shutdownPlugin(GeneiousPlugin plugin) {
        List<GeneiousService> services;
        List<DocumentOperation> operations;
        SequenceAnnotationGenerator[] generators;
        synchronized (pluginClassMarker) {
            services = startedServices.remove(plugin);
            operations = registeredOperations.remove(plugin);
            generators = registeredGenerators.remove(plugin);
        }
        if (services == null) return;
        if (operations != null) {
            for (DocumentOperation operation : operations) {
                OperationRegistry.removeOperation(operation, true);
            }
            for (DocumentAction action : plugin.getDocumentActions()) {
                OperationRegistry.removeDocumentAction(action);
            }
            for (SequenceAnnotationGenerator generator : generators == null ? new SequenceAnnotationGenerator[0] : generators) {
                ActionRegistry.removeGenerator(generator);
            }
        }
        for (GeneiousService service : services) {
            SeekServiceRegistry.removeServiceById(service.getUniqueID());
        }
    }

    /**
     * Starts the plugins again after their services were shut down (for example after the data location moved).
     */
    public static void startPlugins() {
        List<GeneiousPlugin> started;
        synchronized (pluginClassMarker) {
            started = new ArrayList<GeneiousPlugin>(startedServices.keySet());
        }
        // The nodes of the shut-down services leave the service tree, or their ids would clash with the restarted ones.
        for (GeneiousPlugin plugin : started) {
            shutdownPlugin(plugin);
        }
        initialise();
    }

    /**
     * Lets all plugins start on the next run again.
     */
    public static void enableAutoStartPlugins() {
        getPreferences().putBoolean(AUTO_START_KEY, true);
    }

    /**
     * @return false if the user switched the plugin off
     */
    public static boolean isPluginEnabled(String pluginClassName) {
        return getPreferences().getBoolean("enabled." + pluginClassName, true);
    }

    public static void setPluginEnabled(String pluginClassName, boolean enabled) {
        getPreferences().putBoolean("enabled." + pluginClassName, enabled);
    }

    /**
     * @return every registered plugin, the built-in ones too, highest priority first
     */
    public static List<PluginInfo> getPlugins() {
        synchronized (pluginClassMarker) {
            return new ArrayList<PluginInfo>(plugins);
        }
    }

    /**
     * @return the plugins loaded from a file or folder (the plugins folder, {@link PluginDetailsText#loadPluginsFrom},
     * extraPlugins=), highest priority first; not the built-in ones
     */
    public static List<PluginInfo> getLoadablePlugins() {
        List<PluginInfo> result = new ArrayList<PluginInfo>();
        for (PluginInfo info : getPlugins()) {
            if (info.getInstallFile() != null) result.add(info);
        }
        return result;
    }

    /**
     * @return the plugins the user can switch off, remove or upgrade: those installed from a file or folder
     */
    public static List<PluginInfo> getManageablePlugins() {
        return getLoadablePlugins();
    }

    /**
     * Registers the file importers of the enabled plugins with the file import manager (once each).
     */
    public static void registerFileHandlers() {
        registerBuiltInPlugins(); // the desktop start registers file handlers before it creates the services
        for (PluginInfo info : getPlugins()) {
            if (!isPluginEnabled(info.getPluginClassName())) continue;
            for (DocumentFileImporter importer : info.getPlugin().getDocumentFileImporters()) {
                synchronized (pluginClassMarker) {
                    if (registeredImporters.contains(importer)) continue;
                    registeredImporters.add(importer);
                }
                FileImportManager.registerImporter(importer);
            }
        }
    }
}
