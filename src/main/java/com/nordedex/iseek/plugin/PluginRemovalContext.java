package com.nordedex.iseek.plugin;

import java.io.File;

/**
 * A plugin that could not be loaded, offered to the user for removal (see {@link PluginRemovalAction}).
 */
class PluginRemovalContext {

    final FailedPlugin plugin;

    PluginRemovalContext(String name, File pluginJarFileOrFolder) {
        this.plugin = new FailedPlugin(name, pluginJarFileOrFolder);
    }

    static final class FailedPlugin {
        final String name;
        /** The plugin's jar file, or its folder. */
        final File pluginJarFileOrFolder;

        FailedPlugin(String name, File pluginJarFileOrFolder) {
            this.name = name;
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
        }
    }
}
