/*
 * Builds the first wizard page: an Options form for name, version, authors, description, plugin
 * type, menu label, bundled executables for each platform and a list of additional files, all
 * seeded from WrapperPluginData. On each form change one listener copies every field back into
 * pluginData, and a second one registered after it fires the page's listeners so the editor
 * re-checks the buttons. getSummary validates pluginData, not the form: the name must be set and
 * unused unless unchanged, each non-empty executable must be found on disk, and additional files
 * must exist and have distinct names.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditorPage1 extends SettingsPanelHolder {
    private final Options.ComboBoxOption<PluginTypeOption> typeOption;

    private final Options.FileSelectionOption windowsOption;
    private final Options.FileSelectionOption macOption;
    private Options.FileSelectionOption linuxOption;
    private Options options;
    private Options.StringOption nameOption;
    private final Options.StringOption menuLabelOption;
    private final WrapperPluginData pluginData;
    private final WrapperPluginManager manager;
    private Options.StringOption versionOption;
    private Options.MultipleLineStringOption descriptionOption;
    private Options.StringOption authorsOption;
    /**
     * The name on opening; getSummary skips the duplicate-name check while the name still equals
     * it.
     */
    private String originalName;

    public WrapperPluginEditorPage1(WrapperPluginData pluginData, String originalName, WrapperPluginManager manager) {
        this.pluginData = pluginData;
        this.manager = manager;
        options = new Options(this.getClass());

        this.originalName = originalName;
        nameOption = options.addStringOption("name", "Plugin Name:", pluginData.getName());
        versionOption = options.addStringOption("version", "Version:", pluginData.getVersion());
        authorsOption = options.addStringOption("authors", "Authors:", pluginData.getAuthors());
        descriptionOption = options.addMultipleLineStringOption("description", "Description:", pluginData.getDescription(), 3, true);
        descriptionOption.setFillHorizontalSpace(true);
        descriptionOption.setDescription("Some short text (as an html fragment without leading and trailing html tags) describing what this plugin does");

        PluginTypeOption treeBuilderType = new PluginTypeOption(WrapperPluginData.PluginType.TreeBuilder);
        PluginTypeOption mapperType = new PluginTypeOption(WrapperPluginData.PluginType.ReadMapper);
        PluginTypeOption alignerType = new PluginTypeOption(WrapperPluginData.PluginType.Aligner);
        PluginTypeOption assemblerType = new PluginTypeOption(WrapperPluginData.PluginType.DeNovoAssembler);
        PluginTypeOption sequenceAnnotatorType = new PluginTypeOption(WrapperPluginData.PluginType.SequenceAnnotator);
        PluginTypeOption generalOperationType = new PluginTypeOption(WrapperPluginData.PluginType.GeneralOperation);
        // The list order is the combo order, and Aligner is the default selection.
        List<PluginTypeOption> pluginTypes = Arrays.asList(alignerType, treeBuilderType, sequenceAnnotatorType, generalOperationType);
        PluginTypeOption initialSelection = alignerType;
        WrapperPluginData.PluginType existingPluginType = pluginData.getPluginType();

        // If the stored type is not in the list, Aligner stays selected, and the next change on
        // this page writes Aligner into pluginData.
        for (PluginTypeOption pt : pluginTypes) {
            if(pt.pluginType == existingPluginType) {
                initialSelection = pt;
            }
        }

        typeOption = options.addComboBoxOption("type", "Plugin Type:", pluginTypes, initialSelection);
        typeOption.setDescription("The type of plugin you select here will determine which options are available in the following steps");

        menuLabelOption = options.addStringOption("menuLabel", "Menu/Button Text:", pluginData.getMenuLabel());

        Options executablesOption = new Options(this.getClass());
        windowsOption = executablesOption.addFileSelectionOption("windows", "Windows:", pluginData.getBundledExecutables().get(Utils.Platform.Windows));
        windowsOption.setSelectionType(JFileChooser.FILES_ONLY);
        macOption = executablesOption.addFileSelectionOption("macosx", "Mac OSX:", pluginData.getBundledExecutables().get(Utils.Platform.MacOS));
        macOption.setSelectionType(JFileChooser.FILES_ONLY);
        linuxOption = executablesOption.addFileSelectionOption("linux", "Linux:", pluginData.getBundledExecutables().get(Utils.Platform.Linux));
        linuxOption.setSelectionType(JFileChooser.FILES_ONLY);
        // The text matches getSummary, which also accepts an executable path that starts with the
        // name of an additional folder.
        executablesOption.addLabel("<html>While it is optional to bundle the program files with your wrapper it is a good idea to<br>bundle them for all platforms to make it easier for other people to use the plugin you create.<br>This value may refer to a file in a folder specified in additional files below. For example if<br>you added a folder called windows_files below, then the executable could be windows_files/go.exe</html>").getComponent().setForeground(Color.GRAY);

        options.addChildOptions("executableOptions", "Bundled Program Files (optional)", "", executablesOption);

        final Options additionalFileOptions = new Options(this.getClass());
        List<String> existingAdditionalFiles = pluginData.getAdditionalFiles();

        // Template row: each entry of the multiple-options list below is built from these options,
        // with one "fileName" option.
        Options.FileSelectionOption fileOption = additionalFileOptions.addFileSelectionOption("fileName", "File or Folder:", "");
        fileOption.setSelectionType(JFileChooser.FILES_AND_DIRECTORIES);
        final Options listOption = new Options(this.getClass());
        final Options.MultipleOptions entriesOption = listOption.addMultipleOptions("additionalFiles", additionalFileOptions, false);

        // Reuses any row already at index i and adds a row only when there is none; the saved path
        // is then written into that row's "fileName".
        for(int i = 0; i < existingAdditionalFiles.size(); i++) {
            if(entriesOption.getValues().size() < i+1) {
                entriesOption.addValue(false);
            }
            entriesOption.getValues().get(i).getOption("fileName").setValueFromString(existingAdditionalFiles.get(i));
        }

        listOption.addLabel("Geneious will make a copy of these files and folders and include them in the same folder as the bundled program file(s)").getComponent().setForeground(Color.GRAY);

        options.addChildOptions("additionalFilesOptions", "Additional Bundled Files (optional)", "", listOption);


        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Only the name is trimmed, so " Tool " is stored as "Tool"; the other strings are
                // stored as typed.
                pluginData.setName(nameOption.getValue().trim());
                pluginData.setVersion(versionOption.getValue());
                pluginData.setAuthors(authorsOption.getValue());
                pluginData.setDescription(descriptionOption.getValue());
                pluginData.setPluginType(typeOption.getValue().pluginType);
                pluginData.setMenuLabel(menuLabelOption.getValue());
                pluginData.getBundledExecutables().put(Utils.Platform.Windows, windowsOption.getValue());
                pluginData.getBundledExecutables().put(Utils.Platform.MacOS, macOption.getValue());
                pluginData.getBundledExecutables().put(Utils.Platform.Linux, linuxOption.getValue());

                // Rows left blank are dropped, so pluginData only holds non-empty paths.
                List<String> additionalFiles = new ArrayList<String>();
                for (Options o : entriesOption.getValues()) {
                    String path = o.getOption("fileName").getValueAsString();
                    if(!path.isEmpty()) {
                        additionalFiles.add(path);
                    }
                }
                pluginData.setAdditionalFiles(additionalFiles);
            }

        });

        // Let the editor know the page changed so it can re-validate
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                fireListeners();
            }
        });
    }

    /**
     * Combo entry wrapping a plugin type, using the enum name as its key and its nice name and
     * description for display.
     */
    private static class PluginTypeOption extends Options.OptionValue {
        private final WrapperPluginData.PluginType pluginType;

        private PluginTypeOption(WrapperPluginData.PluginType pluginType) {
            super(pluginType.name(), pluginType.getNiceName(), pluginType.getDescription());
            this.pluginType = pluginType;
        }
    }


    @Override
    public JComponent getComponent() {
        return options.getPanel();
    }

    /**
     * Checks run in order and the first failure's message is returned; null means every check
     * passed.
     */
    @Override
    public String getSummary() {
        if(pluginData.getName().isEmpty()) {
            return "Choose a name for your plugin";
        } else if(!pluginData.getName().equals(originalName) && manager.nameExists(pluginData.getName())) {
            return "Choose a new name (there is already a plugin with that name)";
        }
        // Each non-empty executable is looked up both under the plugin directory and as a path on
        // its own.
        for (String executable : pluginData.getBundledExecutables().values()) {
            if("".equals(executable)) {
                continue;
            }
            File path = new File(pluginData.getPluginDirectory(), executable);
            File path2 = new File(executable);
            if(!path.exists() && !path2.exists()) {
                boolean isAdditionalPath = false;
                for(String additionalFile : pluginData.getAdditionalFiles()) {
                    if("".equals(additionalFile)) {
                        continue;
                    }
                    File additionalFileF = new File(additionalFile);
                    // For example, with additional folder "/home/u/windows_files" and executable
                    // "windows_files/go.exe", the prefix matches and "/home/u/windows_files" +
                    // "/go.exe" is checked. Only additional entries that are existing directories
                    // take part.
                    if(additionalFileF.isDirectory() && executable.startsWith(additionalFileF.getName())) {
                        File executableInsideDirectory = new File(additionalFile + executable.substring(additionalFileF.getName().length()));
                        if(executableInsideDirectory.exists()) {
                            isAdditionalPath = true;
                        }
                    }
                }
                if(!isAdditionalPath) {
                    return "Executable " + executable + " does not exist";
                }
            }
        }

        // Holds lower-cased final names, so "/a/Lib" and "/b/lib" both give "lib" and the second
        // is rejected, since the label above says all of them are copied into one folder.
        Set<String> additionalDirectories = new HashSet<String>();
        for(String additionalFile : pluginData.getAdditionalFiles()) {
            if("".equals(additionalFile)) {
                continue;
            }
            File path = new File(pluginData.getPluginDirectory(), additionalFile);
            File path2 = new File(additionalFile);
            // The name check comes before the existence check, so a repeated name is reported even
            // if the file is missing.
            if(!additionalDirectories.add(path2.getName().toLowerCase())) {
                return "Can't have 2 additional files or folders named " + path2.getName();
            }
            // Like executables, each additional file may exist either under the plugin directory
            // or at the path as given.
            if(!path.exists() && !path2.exists()) {
                return "Extra directory " + additionalFile + " does not exist";
            }
        }
        return null;
    }
}
