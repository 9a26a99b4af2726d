/*
 * Represents a wrapper plugin stored as a directory that holds a pluginWrapper.xml config and any
 * bundled files. One constructor opens an existing directory. The other builds a new directory
 * from WrapperPluginData: it copies the additional files and executables in, rewrites the data's
 * paths to bare file names, and then writes the config XML. start loads the data from disk on
 * first use, replaces any running plugin, and registers a new one with PluginManager only when its
 * API version is supported. Copy and write failures surface as RuntimeException.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class WrapperPluginFolder {
    private String name;
    private File configFile;
    private File directory;
    private GeneiousPlugin plugin;
    /**
     * Null until start first runs, then reused by later starts. The second constructor does not
     * keep the data it is given.
     */
    private WrapperPluginData pluginData;

    public WrapperPluginFolder(File directory) {
        this.directory = directory;
        this.name = directory.getName();
        configFile = new File(directory, "pluginWrapper.xml");
    }

    public File getDirectory() {
        return directory;
    }

    public WrapperPluginFolder(File dir, WrapperPluginData data) {
        // The directory is named after the plugin, and mkdirs leaves an existing one in place. The
        // copy steps run before the XML is written because they rewrite the data's paths to names
        // inside this directory, and the XML must record those names.
        directory = new File(dir, data.getName());
        directory.mkdirs();
        copyFilesToDirectory(data);
        copyExecutables(data);

        this.name = data.getName();
        this.configFile = new File(directory, "pluginWrapper.xml");

        try {
            FileUtilities.writeTextToFile(configFile, StringUtilities.formatElement(data.toXml()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every entry is reduced to its file name, and the data's list is replaced by those names.
     * Entries that are already bare names are not copied. A copied directory replaces any existing
     * copy completely, and a copied file overwrites.
     */
    private void copyFilesToDirectory(WrapperPluginData data) {
        List<String> newFiles = new ArrayList<String>();
        for(String f : data.getAdditionalFiles()) {
            File file = new File(f);
            String fileName = file.getName();
            newFiles.add(fileName);


            if(!fileName.equals(file.getPath())) {

                try {
                    File toFile = new File(directory, fileName);

                    if(file.isDirectory()) {
                        FileUtilities.deleteDirectory(toFile, ProgressListener.EMPTY);
                        FileUtilities.copyDirectory(file, toFile, true, ProgressListener.EMPTY);
                    } else {

                        FileUtilities.copyFile(file, toFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                    }


                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        data.setAdditionalFiles(newFiles);
    }

    private void copyExecutables(WrapperPluginData data) {
        // Iterates over a copy while the data's own map is updated with the new names.
        Map<Utils.Platform, String> executables = new HashMap<Utils.Platform, String>(data.getBundledExecutables());

        // First we count duplicates so that we only append the platform name to executables when it is
        // necessary for cross-platform compatibility.
        Map<String, Integer> occurrences = new HashMap<String, Integer>();

        for (String executableString: executables.values()) {
            // Counts by file name alone, so /a/blast and /b/blast on two platforms give "blast" a
            // count of 2.
            String exe = new File(executableString).getName();

            Integer occurance = occurrences.get(exe);
            if(occurance == null) {
                occurance = 0;
            }
            occurrences.put(exe, occurance + 1);
        }

        for(Map.Entry<Utils.Platform, String> entry : executables.entrySet()) {

            Utils.Platform platform = entry.getKey();
            String executable = entry.getValue();
            File file = new File(executable);

            // Empty paths, bare names and paths that do not exist are left unchanged in the data.
            if(executable.length() > 0) {
                String fileName = file.getName();

                if(!fileName.equals(file.getPath())) {

                    if(file.exists()) {
                        String toFileName = fileName;
                        // A name shared across platforms gets "_" plus the platform's string form
                        // appended, so the copies do not overwrite each other. A unique name is
                        // kept as is.
                        if(!occurrences.get(fileName).equals(1)) {
                            toFileName = fileName + "_" + platform;
                        }

                        try {

                            File toWriteTo = new File(directory, toFileName);

                            FileUtilities.copyFile(file, toWriteTo, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                            // The copy is made executable, and the data then records its name
                            // inside the directory rather than the source path.
                            FileUtilities.setExecutableFlags(toWriteTo);
                            data.getBundledExecutables().put(platform, toWriteTo.getName());

                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                }

            }
        }
    }

    /**
     * A running plugin is stopped first, so only one instance is registered. If the API version is
     * unsupported, nothing starts and plugin stays null.
     */
    public void start() throws DocumentOperationException {
        if(plugin != null) {
            stop();
        }
        if(pluginData == null) {
            pluginData = new WrapperPluginData(directory, configFile);
        }
        if(pluginData.isApiVersionSupported()) {
            plugin = WrapperPlugin.create(pluginData);
            PluginManager.initialisePlugin(plugin, name, null);
        }
    }

    public void stop() {
        // Does nothing when no plugin is running. Clearing the field lets a later start register a
        // fresh instance.
        if(plugin == null) {
            return;
        }
        PluginManager.shutdownPlugin(plugin);
        plugin = null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public WrapperPluginData getPluginData() {
        return pluginData;
    }
}
