/*
 * Builds the "Plugins and Features" preferences tab: a table of downloadable plugins, a table of
 * installed plugins with uninstall, buttons to install from a file and check for updates, update
 * and announcement settings, and a dialog to enable or disable features. refresh() rebuilds the
 * whole panel and must run before refreshTables(), which uses both tables. Settings are read from
 * EditorPage when the panel is built and are written back only by savePlugins(); saveOptions()
 * always throws. The pendingInstalls set is shared with PluginInstallListener so that plugins
 * being downloaded stay marked when the available table is reloaded.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.plugin.PluginDescription;
import com.nordedex.iseek.plugin.PluginInfo;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.plugin.EditorPage;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

import unnamed.MessageBundle;
import unnamed.WeakChangeListeners;

/**
 * Pane for displaying installed and available plugins
 */
public class PluginsAndFeaturesPreferencePane implements PreferencesTab {
    /**
     * The one component returned as the tab; refresh() clears and refills it each time.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    /**
     * Package-private so PluginInstallListener can use it as the owner of its dialogs; replaced by
     * a new table on each refresh().
     */
    PluginTable availablePluginTable;
    private PluginTable installedPluginTable;
    /**
     * Null means no feature changes are pending: it is created by customizeFeatures(), set back to
     * null on Cancel and on each refresh(), and read by savePlugins().
     */
    private PluginTable featureTable;
    /**
     * Never shown; refreshTables() only reads its row height to size the real tables.
     */
    private static JTable measureTable = new GTable();

    private JLabel installedPluginsLabel = new JLabel("Installed Plugins:");

    private JCheckBox autoCheckUpdatesBox = new GCheckBox("Automatically check for updates to installed plugins");
    private JCheckBox tellMeWhenBox = new GCheckBox("Tell me when");
    private JCheckBox betaReleasesBox = new GCheckBox("Also check for beta releases of plugins");
    private JComboBox announcementComboBox;

    /**
     * Filled by PluginInstallListener when a download starts and emptied in its completion
     * callback; passed to every downloadAvailablePluginInformation call.
     */
    final Set<PluginDescription.DownloadablePlugin> pendingInstalls = new HashSet<PluginDescription.DownloadablePlugin>(); 
    
    /**
     * Both options take their text from the matching enum constant; savePlugins() tells them apart
     * by comparing the selected item by identity.
     */
    private static final GComboBox.DescriptionProvider excitingOnlyOption = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return EditorPage.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
        }

        @Override
        public String toString() {
            return EditorPage.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
        }
    };

    private static final GComboBox.DescriptionProvider anyAnnouncementOption = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return EditorPage.AnnouncementType.CHECK_FOR_ANY.getDescription();
        }

        @Override
        public String toString() {
            return EditorPage.AnnouncementType.CHECK_FOR_ANY.toString();
        }
    };

    public PluginsAndFeaturesPreferencePane() {
        autoCheckUpdatesBox.addChangeListener(new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                // Beta checking can only be changed while automatic update checking is selected.
                betaReleasesBox.setEnabled(autoCheckUpdatesBox.isSelected());
            }
        });
        tellMeWhenBox.addChangeListener(new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                // announcementComboBox is assigned further down this constructor; this listener
                // only runs on later checkbox changes, after the box is set.
                announcementComboBox.setEnabled(tellMeWhenBox.isSelected());
            }
        });

        // Lets gplugin files be dropped onto the panel; once a drop completes, the tables are
        // refreshed so the new plugin shows up.
        GeneiousDropTarget target = new GeneiousDropTarget(optionsPanel, null, GeneiousDropTarget.DragTypes.GPLUGIN_FILES);
        target.addDropCompleteListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                refreshTables();
            }
        });
        optionsPanel.setDropTarget(target);

        announcementComboBox = new GComboBox(new Object[]{excitingOnlyOption, anyAnnouncementOption});
        betaReleasesBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");
    }

    @Override
    public Component getTabComponent() {
        return optionsPanel;
    }

    @Override
    public String getTabName() {
        return "Plugins and Features";
    }

    @Override
    public Icon getTabIcon() {
        return null;
    }

    @Override
    public void refresh() {
        // Everything is rebuilt from scratch, so both plugin tables are new objects after each
        // call.
        optionsPanel.removeAll();

        optionsPanel.addDividerWithLabel("Plugins");

        GLabel label = new GLabel("Plugins are downloadable modules which add new functionality to Geneious.", true);
        optionsPanel.addSpanningComponent(label);
        optionsPanel.addGap();
        optionsPanel.addSpanningComponent(new JLabel("Available Plugins:"));

        availablePluginTable = new PluginTable(true, PluginTable.PluginControl.INSTALL_BUTTON, true, false, EditorPage.AnnouncementType.CHECK_FOR_ANY, true);
        // Passing pendingInstalls keeps plugins whose download is still running shown as
        // installing.
        availablePluginTable.downloadAvailablePluginInformation(pendingInstalls);
        // Only an initial size; refreshTables() at the end of table setup replaces it.
        availablePluginTable.setPreferredSize(new Dimension(700, 110));
        optionsPanel.addSpanningComponent(availablePluginTable, true, 10, 1.0);
        availablePluginTable.setPluginInstalledListener(new PluginInstallListener(this));

        // The extra pane is added only when the message bundle returns a non-null text.
        String extraMessage = MessageBundle.getInstance().getMessage("EXTRA_PLUGINS_MESSAGE");
        if(extraMessage != null) {
            GTextPane pane = GTextPane.createHtmlPane(extraMessage);
            optionsPanel.addSpanningComponent(pane);
        }

        List<PluginInfo> installedPlugins = PluginManager.getLoadablePlugins();
        installedPluginTable = new PluginTable(installedPlugins, true, PluginTable.PluginControl.UNINSTALL_BUTTON);
        installedPluginTable.setEmptyMessage("You have no plugins installed");
        installedPluginTable.setPluginUninstalledListener(new PluginTable.UninstallListener() {
            @Override
            public void uninstall(PluginInfo plugin) {
                // If the install file is not writable, nothing is uninstalled; the user is shown
                // the file path to delete by hand instead.
                if (!plugin.getInstallFile().canWrite()) {
                    Dialogs.showMessageDialog("<html><b>You do not have sufficient privileges to delete this plugin.</b>" +
                            "<br><br>To remove the plugin, log in as an administrator or shut down Geneious and manually delete this file:" +
                            "<br><br>" + plugin.getInstallFile().getAbsolutePath() + "</html>");
                } else {
                    if (Dialogs.showYesNoDialog("Are you sure you want to delete the plugin " + plugin.getPlugin().getName() + "?", "Confirm Delete", installedPluginTable, Dialogs.DialogIcon.QUESTION)) {
                        // After the uninstall, listeners are notified and the installed table is
                        // reloaded before both tables are refreshed and resized.
                        PluginInstaller.uninstall(plugin);
                        WeakChangeListeners.fireChanged();
                        installedPluginTable.setInstalledPluginsData(PluginManager.getLoadablePlugins());
                        refreshTables();
                    }
                }
            }
        });
        installedPluginTable.setPreferredSize(new Dimension(700, 110));
        // Called only once both tables exist, because it reloads and resizes both of them.
        refreshTables();

        optionsPanel.addSpanningComponent(installedPluginsLabel);
        optionsPanel.addSpanningComponent(installedPluginTable, true, 10, 1.0);
        // Drops any unsaved choices from an earlier Customize Feature Set dialog when the panel is
        // rebuilt.
        featureTable = null;

        optionsPanel.addGap();

        JButton fromFileButton = new GButton(new AbstractAction("Install plugin from a gplugin file...") {
            public void actionPerformed(ActionEvent e) {
                installFromFile(optionsPanel);
                // Tables are refreshed even when no file was chosen.
                refreshTables();
            }
        });
        fromFileButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        optionsPanel.addComponent(fromFileButton, false);
        JButton checkForUpdates = new GButton(new AbstractAction("Check for plugin updates now") {
            public void actionPerformed(ActionEvent e) {
                checkForUpdates();
            }
        });
        checkForUpdates.setIcon(IconUtilities.getIcons("update16.png").getIcon16());
        optionsPanel.addComponent(checkForUpdates, false);
        // Matches the width of the file button and aligns left so the two buttons line up.
        checkForUpdates.setPreferredSize(new Dimension(fromFileButton.getPreferredSize().width, checkForUpdates.getPreferredSize().height));
        checkForUpdates.setHorizontalAlignment(SwingConstants.LEFT);

        // Checkbox and combo states are reloaded from EditorPage on each refresh, discarding
        // unsaved edits.
        autoCheckUpdatesBox.setSelected(EditorPage.isCheckForPluginUpdates());
        optionsPanel.addComponent(autoCheckUpdatesBox, false);
        // The box is checked for any stored type except CHECK_FOR_NONE.
        tellMeWhenBox.setSelected(EditorPage.getAnnouncementType() != EditorPage.AnnouncementType.CHECK_FOR_NONE);
        // Any stored type other than CHECK_FOR_ANY, including CHECK_FOR_NONE, shows "exciting
        // only". With the box unchecked, savePlugins() still writes CHECK_FOR_NONE back.
        announcementComboBox.setSelectedItem(EditorPage.getAnnouncementType() == EditorPage.AnnouncementType.CHECK_FOR_ANY ? anyAnnouncementOption : excitingOnlyOption);
        // Set directly, since the change listeners only react when a state actually changes.
        announcementComboBox.setEnabled(tellMeWhenBox.isSelected());
        JPanel announcePanel = new GPanel(new BorderLayout(4,0));
        announcePanel.add(tellMeWhenBox, BorderLayout.WEST);
        announcePanel.add(announcementComboBox, BorderLayout.CENTER);
        announcePanel.add(new JLabel("new plugins are released"), BorderLayout.EAST);
        optionsPanel.addComponent(announcePanel, false);
        betaReleasesBox.setSelected(EditorPage.isCheckForBetaPlugins());
        // Set directly for the same reason, so beta checking is disabled whenever auto-check
        // starts unchecked.
        betaReleasesBox.setEnabled(autoCheckUpdatesBox.isSelected());
        optionsPanel.addComponent(betaReleasesBox, false);

        optionsPanel.addGap();
        optionsPanel.addDividerWithLabel("Features");

        GLabel label2 = new GLabel("The set of features available in Geneious can be customized to suit your work.", true);
        optionsPanel.addSpanningComponent(label2);

        optionsPanel.addGap();

        JButton customizeButton = new GButton(new AbstractAction("Customize Feature Set...") {
            public void actionPerformed(ActionEvent e) {
                customizeFeatures();
            }
        });
        customizeButton.setIcon(StandardIcons.tools.getIcons().getIcon16());
        optionsPanel.addComponent(customizeButton, false);

        optionsPanel.addGap();
    }

    /**
     * Reloads the available and installed tables, then sizes them from the installed count and the
     * default row height; refresh() must have run first.
     */
    final void refreshTables() {
        availablePluginTable.downloadAvailablePluginInformation(pendingInstalls);
        List<PluginInfo> plugins = PluginManager.getLoadablePlugins();
        installedPluginTable.setInstalledPluginsData(plugins);

        final int rowHeight = measureTable.getRowHeight();

        //set the size of the tables
        if(plugins.size() < 2) {//if there's only one or zero, artificially increase the size so that there's enough room to display all the options
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(165, rowHeight * 5)));
            if (!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, rowHeight * 3));
            } else {
                installedPluginTable.setPreferredSize(new Dimension(700, 55));
            }
        } else {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(110, rowHeight * 5)));
            if (!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, Math.min(rowHeight * (plugins.size() + 2), rowHeight * 5)));
            } else {
                installedPluginTable.setPreferredSize(new Dimension(700, 110));
            }
        }
    }

    /**
     * Displays a list of plugins with available updates in a dialog box. Allows downloading and installing of
     * updated plugins.
     */
    private void checkForUpdates() {
        // A separate table listing available updates, built from the same pending-install set.
        final PluginTable updateTable = new PluginTable(true, PluginTable.PluginControl.UPDATE, true, true, null, true);
        updateTable.downloadAvailablePluginInformation(pendingInstalls);

        final Dialogs.DialogAction updateAction = new Dialogs.DialogAction("Download and Install Updates") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // The button stays disabled until at least one update is checked.
        updateAction.setEnabled(false);
        final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The button is enabled as soon as any plugin state in the table is true.
                boolean anySelected = false;
                for(Boolean b : updateTable.getDownloadablePluginStates().values()) {
                    if(b) {
                        anySelected = true;
                        break;
                    }
                }
                updateAction.setEnabled(anySelected);
            }
        };
        // Run once before registering so the initial button state matches the table.
        listener.objectChanged();
        updateTable.addStateChangedListener(listener);
        
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{updateAction, Dialogs.CANCEL}, "Plugin Updates", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        // Only the update action starts a download; Cancel or any other result does nothing.
        if(updateAction.equals(Dialogs.showDialog(options, updateTable))) {
            final List<PluginDescription.DownloadablePlugin> checkedPlugins = new ArrayList<PluginDescription.DownloadablePlugin>();
            // Collects every plugin whose checkbox is set, in map iteration order.
            for(Map.Entry<PluginDescription.DownloadablePlugin, Boolean> entry : updateTable.getDownloadablePluginStates().entrySet()) {
                if(entry.getValue()) {
                    checkedPlugins.add(entry.getKey());
                }
            }
            EditorPage.downloadAndInstall(checkedPlugins, null, availablePluginTable, true);
        }
    }

    /**
     * Displays a list of plugins and plugin features with checkboxes with which they can be enabled and disabled.
     */
    private void customizeFeatures() {
        // Manageable plugins feed the table only when it is created; an existing table keeps its
        // earlier contents.
        ArrayList<PluginInfo> plugins = new ArrayList<PluginInfo>(PluginManager.getManageablePlugins());
        // The table is kept after OK so that savePlugins() can apply its states. While it exists,
        // reopening the dialog shows the earlier unsaved choices.
        if(featureTable == null) {
            // The table is kept after OK so that savePlugins() can apply its states; while it
            // exists, reopening the dialog shows the earlier unsaved choices.
            featureTable = new PluginTable(plugins, true, PluginTable.PluginControl.ENABLE);
            featureTable.setEmptyMessage("You have no features!");
        }
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Customize Feature Set", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        Object choice = Dialogs.showDialog(options, featureTable);
        // Any result other than Cancel keeps the table and its edits.
        if(Dialogs.CANCEL.equals(choice)) {
            featureTable = null; //this restores the table to its original state when the cancel button is pressed
        }
    }

    @Override
    public boolean saveOptions() {
        // We intentionally do not implement this.  See savePlugins().
        throw new UnsupportedOperationException("PluginsAndFeaturesPreferencePane.save() should not be called. " +
                "Call savePlugins() from non-swing thread instead.");
    }

    /**
     * Persists any changes made to the preferences. Do not call this on the Swing Event Thread.
     */
    public void savePlugins() {
        // Values are taken straight from the current widget states.
        EditorPage.setCheckForPluginUpdates(autoCheckUpdatesBox.isSelected());
        EditorPage.setCheckForBetaPlugins(betaReleasesBox.isSelected());
        EditorPage.AnnouncementType type;
        // An unchecked box saves CHECK_FOR_NONE whatever the combo shows; otherwise the combo's
        // identity picks exciting-only or any.
        if (!tellMeWhenBox.isSelected()) {
            type = EditorPage.AnnouncementType.CHECK_FOR_NONE;
        }else if(announcementComboBox.getSelectedItem() == excitingOnlyOption) {
            type = EditorPage.AnnouncementType.CHECK_FOR_EXCITING_ONLY;
        }else {
            type = EditorPage.AnnouncementType.CHECK_FOR_ANY;
        }
        EditorPage.setAnnouncementType(type);
        // Feature states are applied only if the customize dialog was opened and not cancelled
        // since the last refresh().
        if(featureTable != null) {
            EdtUtilities.waitForEdt();
            // Every entry in the state map is written, whether or not the user changed it.
            for(Map.Entry<PluginInfo, Boolean> entry : featureTable.getInstalledPluginStates().entrySet()) {
                PluginManager.setPluginEnabled(entry.getKey().getPluginClassName(), entry.getValue());
            }
        }
    }

    /**
     * Shows a file chooser to allow the user to select a Geneious plugin.
     *
     * @return The selected file or null if none was selected.
     */
    private static File selectPluginFile() {
        List<FileChooser.Filter> filters = new ArrayList<FileChooser.Filter>();

        filters.add(new FileChooser.Filter() {
            public String getDescription() {
                return "Plugin File (.gplugin)";
            }

            public boolean accept(File f, String fileLowerCase) {
                // Accepts .zip and .jar as well as .gplugin, matched against the lowercased name
                // passed in.
                return fileLowerCase.endsWith(".zip") || fileLowerCase.endsWith(".jar") || fileLowerCase.endsWith(".gplugin");
            }
        });
        FileChooser.FileChooserResult result = FileChooser.showFileChooser(filters, 0, false, false,
                FileUtils.FileSelectionType.FILES_ONLY, "Select Plugin File", "Select", null);

        // A null result means nothing was chosen; otherwise only the first file is used.
        return result == null ? null : result.getFiles()[0];
    }

    /**
     * Lets the user choose a plugin file and installs it.
     *
     * @param gui A GUI component to show as the owner of the popup dialogs.
     */
    static void installFromFile(JPanel gui) {
        File selectedFile = selectPluginFile();
        // Nothing is installed when the chooser returns no file.
        if (selectedFile != null) {
            // The given panel is the owner of any dialogs the installer shows.
            PluginInstaller.install(selectedFile, gui);
        }
    }
}
