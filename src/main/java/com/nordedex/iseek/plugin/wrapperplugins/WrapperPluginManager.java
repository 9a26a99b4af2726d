/*
 * Keeps an in-memory list of wrapper plugin folders, loaded from one plugins folder, and shows a
 * Swing dialog to create, edit, copy, export and delete them. The constructor turns each
 * subdirectory of that folder into a list entry and registers a runnable so other code can open
 * the dialog. initializePlugins then starts every loaded plugin. The list is shared by the list
 * model, the name checks and the toolbar actions, and dialog changes go through the model so the
 * JList is notified. The actions read pluginList's lead selection, so they need the list that
 * showManagerDialog builds. Export zips a plugin directory into a .gplugin file.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.plugin.WrapperPluginUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.PluginInfo;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GeneiousDirectories;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Manages all the Wrapper Plugin management GUI
 */
public class WrapperPluginManager {
    public static final String PLUGIN_DESCRIPTOR_FILE_NAME = "pluginWrapper.xml";

    /**
     * Root for every plugin this manager owns; each direct subdirectory becomes one entry at load,
     * and new and copied plugins are created beneath it.
     */
    private final File pluginsFolder;
    /**
     * Backing list shared with listModel, which is a view over it rather than a copy; only
     * loadPlugins adds to it directly, before any list component exists.
     */
    private List<WrapperPluginFolder> plugins = new ArrayList<WrapperPluginFolder>();
    /**
     * Null until createListPanel runs; addPlugin and the toolbar actions dereference pluginList
     * and listModel, so the dialog must have been built first.
     */
    private JList pluginList;
    private WrapperPluginListModel listModel;

    /**
     * Each mutator changes plugins first and then fires the event for the single index it touched,
     * so listeners already see the new size.
     */
    private class WrapperPluginListModel extends AbstractListModel {
        public int getSize() {
            return plugins.size();
        }

        public Object getElementAt(int i) {
            return plugins.get(i);
        }

        public void add(WrapperPluginFolder folder) {
            plugins.add(folder);
            // The new element sits at size - 1, so that index is the whole added interval; with 3
            // plugins before the add, index 3 is reported.
            fireIntervalAdded(this, plugins.size() - 1, plugins.size() - 1);
        }

        public void set(int i, WrapperPluginFolder folder) {
            plugins.set(i, folder);
            fireContentsChanged(this, i, i);
        }

        public void remove(int i) {
            plugins.remove(i);
            fireIntervalRemoved(this, i, i);
        }

        public WrapperPluginFolder get(int i) {
            return plugins.get(i);
        }
    }

    /**
     * Case-sensitive and limited to wrapper plugins, unlike nameExists, which ignores case and
     * also checks installed plugins.
     */
    public boolean hasPluginNamed(String name) {
        for(WrapperPluginFolder f : plugins) {
            if(f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides which folder the no-argument constructor uses. The checks run in order: a
     * non-development version returns false before the test and classpath checks are reached.
     */
    private static boolean isDevelopmentEnvironment() {
        if(!ProductInfo.isDevelopmentVersion()) {
            return false;
        }
        if(TestGeneious.isRunningTest()) {
            return true;
        }
        try {
            Class.forName("com.nordedex.plugins.wrapperPluginCreator.WrapperPluginCreatorPlugin");
            return true;
        } catch(ClassNotFoundException ignored) {
            return false;
        }
    }

    public WrapperPluginManager() {
        // In development the folder is relative to the working directory; otherwise it is the
        // named development directory.
        this(isDevelopmentEnvironment() ?
                new File("../wrapperPlugins") :
                GeneiousDirectories.getDevelopmentDirectory("WrapperPluginDevelopment"));
    }

    public WrapperPluginManager(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        // Plugins are only loaded here, not started; initializePlugins starts them.
        loadPlugins();
        // Lets other code open this manager's dialog through WrapperPluginUtilities without
        // holding a reference to the manager.
        WrapperPluginUtilities.setShowWrapperPluginGuiRunnable(new Runnable() {
            public void run() {
                showManagerDialog();
            }
        });
    }

    public void initializePlugins() {
        for(WrapperPluginFolder plugin : plugins) {
            try {
                // A plugin that fails to start is logged and skipped, so the remaining plugins
                // still start.
                plugin.start();
            } catch(DocumentOperationException e) {
                ErrorLogger.log("Failed to initialize WrapperPlugin " + plugin.getName(), e);
            }
        }
    }

    private void loadPlugins() {
        // A missing folder leaves the list empty instead of failing; copyPlugin creates the folder
        // later with mkdirs.
        if(!pluginsFolder.exists()) {
            return;
        }
        File[] children = pluginsFolder.listFiles();
        if(children == null) {// Can be null if there was an IOException
            return;
        }
        for(File child : children) {
            // Plain files and .svn metadata folders are ignored; list order follows listFiles,
            // which sets no particular order.
            if(child.isDirectory() && !child.getName().equals(".svn")) {
                plugins.add(new WrapperPluginFolder(child));
            }
        }
    }

    public void showManagerDialog() {
        JPanel panel = new JPanel(new BorderLayout());
        GeneiousActionToolbar toolbar = createToolbar();

        JPanel toolbarPanel = new JPanel(new BorderLayout());
        JPanel upperToolbarPanel = new JPanel();
        // One-pixel-high gray strip under the toolbar that acts as a divider line.
        upperToolbarPanel.setPreferredSize(new Dimension(100, 1));
        upperToolbarPanel.setBackground(Color.GRAY);
        toolbarPanel.add(toolbar, BorderLayout.CENTER);
        toolbarPanel.add(upperToolbarPanel, BorderLayout.SOUTH);

        panel.add(toolbarPanel, BorderLayout.NORTH);
        panel.add(createListPanel(), BorderLayout.CENTER);
        // Must come after createListPanel because it reads pluginList's selection; when any plugin
        // exists, index 0 is already selected, so the actions start enabled.
        updateEnabledState();
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Create/Edit Wrapper Plugins"), panel);
    }

    /**
     * This is used to determine if the Wrapper Plugins framework should show a
     * a dialog that pops up just before running the plugin. The dialog shows the
     * command line options that will be used when running the plugin.
     * @return True if we should show the command line options
     */
    private static boolean debuggingMode = false;
    /**
     * The flag is static, so one checkbox choice applies to every manager instance and persists
     * across dialog openings.
     */
    public static boolean isDebuggingMode() {
        return debuggingMode;
    }

    private JPanel createListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(new GLabel("<html>Wrapper Plugins allow anyone without programming experience to wrap an existing command line program to create a Geneious plugin.<br><br>" +
                "The only knowledge you need is how to use the command line program you want to wrap." +
                "<br><br>Create your plugin from here (or copy and edit any installed wrapper plugin), test it out in Geneious and once you are happy with it, export it as a gplugin for distribution to other people.<br></html>"), BorderLayout.NORTH);

        // A new list and model are created each time the dialog opens, while the plugins list
        // itself carries over between openings.
        pluginList = new JList();
        listModel = new WrapperPluginListModel();
        pluginList.setModel(listModel);
        pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pluginList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onSelectionChanged();
            }
        });
        pluginList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    // Double-click reuses the edit action, which returns early when nothing is
                    // selected.
                    editAction.actionPerformed(null);
                }
            }
        });
        pluginList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // keyTyped events normally carry no key code, so the check on character 127 (the
                // DEL character) is what catches the Delete key here.
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyChar() == (char) 127) {
                    deleteAction.actionPerformed(null);
                } 
            }
        });
        panel.add(new JScrollPane(pluginList), BorderLayout.CENTER);

        final JCheckBox debugCheckBox = new JCheckBox("Debugging mode: show command line arguments before running", debuggingMode);
        panel.add(debugCheckBox, BorderLayout.SOUTH);
        debugCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                debuggingMode =  debugCheckBox.isSelected();
            }
        });

        if(plugins.size() > 0) {
            // Selecting the first row fires onSelectionChanged, so the actions are enabled before
            // the dialog appears.
            pluginList.setSelectedIndex(0);
        }

        return panel;
    }

    private void onSelectionChanged() {
        updateEnabledState();
    }

    //////////////////////////////////////////////////////////////
    // Create Menu
    private GeneiousAction newAction = new GeneiousAction("New...", "Create a new Wrapper Plugin", StandardIcons.plus.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            WrapperPluginEditor dlg = new WrapperPluginEditor(WrapperPluginManager.this, null);
            // The plugin is added only when the editor is confirmed; cancelling leaves the list
            // and disk untouched.
            if (dlg.showDialog()) {
                addPlugin(dlg.getPluginData());
            }
        }
    };

    public void addPlugin(WrapperPluginData pluginData) {
        // Builds the folder from the editor's data under pluginsFolder, then appends it to the
        // model and starts it.
        WrapperPluginFolder plugin = new WrapperPluginFolder(pluginsFolder, pluginData);

        listModel.add(plugin);
        activatePlugin(plugin);
    }

    private void activatePlugin(WrapperPluginFolder plugin) {
        try {
            plugin.start();
            // After a SequenceAnnotator plugin starts, the current document selection is cleared.
            if (plugin.getPluginData().getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
                DocumentUtilities.unselectDocuments();
            }
        } catch (DocumentOperationException e) {
            // Activation errors are logged rather than shown, and the plugin stays in the list.
            ErrorLogger.log("Failed to activate plugin " + plugin.getName() + ": " + e.getMessage(), e);
        }
    }

    //////////////////////////////////////////////////////////////
    // Edit Menu
    private GeneiousAction editAction = new GeneiousAction("Edit...", "Edits an existing Wrapper Plugin", StandardIcons.edit.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            // The lead selection index is -1 when nothing is selected, which the check below turns
            // into a no-op.
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) {
                return;
            }
            WrapperPluginFolder plugin = listModel.get(index);
            WrapperPluginData pluginData = plugin.getPluginData();
            // Data saved by a newer API version is refused, and the plugin is left unchanged.
            if (!pluginData.isApiVersionSupported()) {
                Dialogs.showMessageDialog(pluginData.getName() +" was last edited in a more recent version of Geneious. Sorry, you can't edit it here");

                return;
            }
            WrapperPluginEditor dlg = new WrapperPluginEditor(WrapperPluginManager.this, pluginData);
            if (dlg.showDialog()) {
                // The running plugin is stopped before its folder is replaced or deleted.
                plugin.stop();
                WrapperPluginData pluginData1 = dlg.getPluginData();
                // A rename is detected by comparing the edited name with the old folder's name.
                boolean nameChange = !pluginData1.getName().equals(plugin.getName());
                if (nameChange) {
                    // File paths are resolved while the old directory still exists, because a
                    // rename deletes that directory further down.
                    pluginData1.resolveFilePaths();
                }
                WrapperPluginFolder plugin1 = new WrapperPluginFolder(pluginsFolder, pluginData1);

                //any bundled executables that are not being used currently should be removed.
                if (nameChange) {
                    //if the name has changed the entire plugin folder will be deleted
                    DebugLog.d("will delete folder " + plugin.getDirectory());
                    FileUtilities.deleteDirectory(plugin.getDirectory(), ProgressListener.EMPTY);
                } else {
                    // Bundled executables the new data still uses; any non-empty old path missing
                    // from this set is deleted. Example: old {a: bin/x, b: bin/y}, new {a: bin/x}
                    // deletes bin/y.
                    Set<String> bundledPaths = new HashSet<String>(pluginData1.getBundledExecutables().values());
                    for (String bundledExecutable : plugin.getPluginData().getBundledExecutables().values()) {
                        if(!bundledExecutable.isEmpty() && !bundledPaths.contains(bundledExecutable)) {
                            File oldFile = new File(plugin.getDirectory(), bundledExecutable);
                            DebugLog.d("will delete file " + oldFile);
                            FileUtilities.deleteFileOrDirectory(oldFile, FileUtilities.RetryPolicy.Now);
                        }
                    }
                }

                // Replacing at the same index keeps the selection on the edited plugin.
                listModel.set(index, plugin1);
                activatePlugin(plugin1);
            }
        }
    };

    private GeneiousAction copyAction = new GeneiousAction("Copy Selected Wrapper Plugin", "Copies an existing Wrapper Plugin") {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) {
                return;
            }
            WrapperPluginFolder selectedPlugin = listModel.get(index);
            WrapperPluginData pluginToCopy = selectedPlugin.getPluginData();
            copyPlugin(pluginToCopy);
        }
    };

    private void copyPlugin(WrapperPluginData pluginToCopy) {
        if (!pluginToCopy.isApiVersionSupported()) {
            Dialogs.showMessageDialog(pluginToCopy.getName() +" was last edited in a more recent version of Geneious. Sorry, you can't copy it.");
            return;
        }

        // The copy starts from the source plugin's own directory, which may be an installed plugin
        // outside pluginsFolder.
        File pluginDir = pluginToCopy.getPluginDirectory();
        String copyPluginName = uniqueCopyName(pluginToCopy.getName());
        // The plugins folder may not exist yet if no wrapper plugin has been created.
        pluginsFolder.mkdirs();
        File copiedPluginDir = new File(pluginsFolder, copyPluginName);
        try {
            FileUtilities.copyDirectory(pluginDir, copiedPluginDir, false, ProgressListener.EMPTY);
            // The copied data is rebuilt from the original's XML but tied to the copied directory,
            // then renamed so its name and menu label don't clash.
            WrapperPluginData copy = new WrapperPluginData(copiedPluginDir, pluginToCopy.toXml());
            copy.setName(copyPluginName);
            copy.setMenuLabel(copyPluginName);
            WrapperPluginFolder plugin = new WrapperPluginFolder(pluginsFolder, copy);
            listModel.add(plugin);
            // The new plugin is the last row, so it is selected right after being added.
            pluginList.setSelectedIndex(listModel.getSize() -1);
            activatePlugin(plugin);
        } catch (IOException ex) {
            Dialogs.showMessageDialog("Failed to copy plugin: " + ex.getMessage());
        } catch (DocumentOperationException ex) {
            Dialogs.showMessageDialog("Failed to copy plugin: " + ex.getMessage());
        }
    }

    /**
     * Builds a Copy submenu: copyAction first, then one entry per installed WrapperPlugin, or one
     * disabled placeholder when none are found. It is built with each toolbar, so newly installed
     * plugins appear only after the dialog is reopened.
     */
    private GeneiousAction createCopyMenuAction() {
        List<GeneiousAction> copyActions = new ArrayList<GeneiousAction>();
        copyActions.add(copyAction);
        boolean foundAtLeastOneWrapperPlugin = false;
        for(PluginInfo ppi : PluginManager.getManageablePlugins()) {
            if(ppi.getPlugin() instanceof WrapperPlugin) {
                final WrapperPlugin plugin = (WrapperPlugin) ppi.getPlugin();
                foundAtLeastOneWrapperPlugin = true;
                GeneiousAction action = new GeneiousAction("Copy Installed Wrapper Plugin: " + ppi.getPlugin().getName()) {
                    public void actionPerformed(ActionEvent e) {
                        copyPlugin(plugin.getData());
                    }
                };
                copyActions.add(action);
            }
        }

        if(!foundAtLeastOneWrapperPlugin) {
            GeneiousAction action = new GeneiousAction("Copy Installed Wrapper Plugin") {
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog("How did you click a disabled action?");
                }
            };
            action.setEnabled(false);
            copyActions.add(action);
        }

        GeneiousActionOptions menuOptions = new GeneiousActionOptions("Copy", "Copies an existing Wrapper Plugin", StandardIcons.plugin.getIcons());
        return new GeneiousAction.SubMenu(menuOptions, copyActions);
    }

    /**
     * Appends " Copy" until the name is free under nameExists's case-insensitive rule; with
     * "Blast" and "blast copy" taken, "Blast" becomes "Blast Copy Copy".
     */
    private String uniqueCopyName(String originalName) {
        String newName = originalName;
        while (nameExists(newName)) {
            newName += " Copy";
        }
        return newName;
    }

    /**
     * Checks if a plugin has the same name as a wrapper plugin or an installed plugin.
     * Two names are the same if they are a case-insensitive match.
     * @param name The name of the plugin to check
     * @return True if a copy of name already exists.
     */
    public boolean nameExists(String name) {
        for(WrapperPluginFolder folder : plugins) {
            if(folder.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        for(PluginInfo info : PluginManager.getManageablePlugins()) {
            if (info.getPlugin().getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////////////////////////////////////////
    // "Share Menu"
    private GeneiousAction exportAction = new GeneiousAction("Export", "Exports to a gplugin file for sharing with other people",
            IconUtilities.getIcons("export16.png")) {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) {
                return;
            }
            WrapperPluginFolder plugin = listModel.get(index);
            File pluginDir = plugin.getDirectory();
            // Suggests name_version.gplugin as the file name; the result is null when the user
            // cancels.
            File pluginFile = FileUtilities.getUserSelectedSaveFile("Export", "Export " + plugin.getName(),
                    plugin.getName() + "_" + plugin.getPluginData().getVersion() + ".gplugin", ".gplugin");
            if(pluginFile != null) {
                List<File> filesToCompress = new ArrayList<File>();
                // The plugin directory goes first so its entry comes before its contents in the
                // archive.
                filesToCompress.add(pluginDir);
                collectFiles(pluginDir, filesToCompress);
                try {
                    // Using the parent as root makes every entry start with the plugin folder
                    // name, e.g. "MyPlugin/" and then "MyPlugin/pluginWrapper.xml".
                    writeZip(pluginFile, pluginDir.getParentFile(), filesToCompress);
                } catch(IOException ex) {
                    // Write failures are only logged; the user sees no message.
                    ErrorLogger.log("Failed to save plugin", ex);
                }
            }
        }
    };

    /**
     * Depth-first walk that adds each directory before its children and skips .svn entries
     * together with their contents.
     */
    private static void collectFiles(File directory, List<File> listToAddTo) {
        for(File child : directory.listFiles()) {
            if(!child.getName().equals(".svn")) {
                listToAddTo.add(child);
                if(child.isDirectory()) {
                    collectFiles(child, listToAddTo);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // "Delete Menu"
    private GeneiousAction deleteAction = new GeneiousAction("Delete", "Deletes the selected wrapper plugin", StandardIcons.delete.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) {
                return;
            }
            WrapperPluginFolder plugin = listModel.get(index);
            String removeOption = "Delete";
            String cancel = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {removeOption, cancel}, "Delete " + plugin.getName() + "?");

            // Cancel is both the default and the cancel button, so pressing Enter or closing the
            // dialog does not delete.
            options.setDefaultButton(cancel);
            options.setCancelButton(cancel);
            String result = Dialogs.showDialog(options, "Are you sure you want to delete plugin " + plugin.getName() + "?");
            if(removeOption.equals(result)) {
                // The plugin is stopped before its directory is deleted, and the list row is
                // removed last.
                plugin.stop();
                FileUtilities.deleteDirectory(plugin.getDirectory(), ProgressListener.EMPTY);
                listModel.remove(index);
            }
        }
    };

    private GeneiousActionToolbar createToolbar() {
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()), false, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.addAction(newAction);
        toolbar.addAction(editAction);
        toolbar.addAction(createCopyMenuAction());
        toolbar.addAction(exportAction);
        toolbar.addAction(deleteAction);
        return toolbar;
    }

    private void updateEnabledState() {
        // All four selection-based actions share one flag; newAction stays enabled, and in the
        // Copy submenu only copyAction follows the selection.
        boolean hasSelection = !pluginList.getSelectionModel().isSelectionEmpty();
        editAction.setEnabled(hasSelection);
        copyAction.setEnabled(hasSelection);
        exportAction.setEnabled(hasSelection);
        deleteAction.setEnabled(hasSelection);
    }

    /**
     * Writes files into a zip named in; every path must begin with rootDirectory's path, or
     * IllegalArgumentException is thrown and the partly written archive is still closed.
     */
    private static void writeZip(File in, File rootDirectory, List<File> files) throws IOException{
        byte[]buf = new byte[1024];
        int len;
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(in));
        try {

        for (File file : files) {
            String path = file.getPath();
            if(!path.startsWith(rootDirectory.getPath())) {
                throw new IllegalArgumentException("nameInZipFile=" + path + " but rootDirectory=" + rootDirectory.getPath());
            }
            // The + 1 skips the separator after the root, and backslashes become slashes because
            // zip entry names use '/'; root /p and file /p/Tool/bin/x give "Tool/bin/x".
            String nameInZipFile = path.substring(rootDirectory.getPath().length() + 1).replace('\\', '/');
            if(file.isDirectory()) {
                // A trailing slash marks the entry as a directory, which gets no data.
                nameInZipFile += "/";
            }
            out.putNextEntry(new ZipEntry(nameInZipFile));

            if(!file.isDirectory()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // File contents are copied through a 1 KB buffer until read returns a
                    // non-positive count.
                    while((len = fis.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    fis.close();
                }
            }
            out.closeEntry();
        }
        } finally {
            // The archive stream is closed even when an entry fails, so a failed export can leave
            // a partial file.
            out.close();
        }
    }

}
