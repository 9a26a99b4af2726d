/*
 * Runs the start-up checks on a background thread: an application upgrade check, then
 * plugin-update and new-plugin announcements. An offered upgrade ends the run before any plugin
 * work. Each plugin check fetches its list on this thread, then shows a single-plugin dialog or a
 * selectable table on the event thread while this thread waits. Afterwards it marks every fetched
 * plugin as announced, whatever the user chose. Ticking a dialog's checkbox turns the matching
 * check off through EditorPage.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.PluginDescription;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.plugin.EditorPage;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

public class StartupCheckThread extends Thread {

    /**
     * checkIfDue builds its own checker, so the flags given to this instance do not decide whether
     * a reminder is shown.
     */
    @Override
    public void run() {
        // check for Upgrades every Geneious-start on a background thread
        if(new UpgradeChecker(true, true).checkIfDue()) {
            // if an upgrade was offered, we abort so we don't attempt to install the plugin updates against the old version
            return;
        }

        // Updates are offered before new plugins, so both dialogs may appear one after the other.
        notifyPluginUpdates();
        notifyNewPlugins();
    }

    private static void notifyNewPlugins() {
        final boolean beta = EditorPage.isCheckForBetaPlugins();
        EditorPage.AnnouncementType announcementType = EditorPage.getAnnouncementType();
        // CHECK_FOR_NONE is the only announcement type that skips the fetch.
        boolean check = announcementType != EditorPage.AnnouncementType.CHECK_FOR_NONE;
        if(!check) {
            return;
        }
        try {
            // The beta flag and announcement type go to the fetch; with an empty list no dialog
            // appears and nothing is marked.
            final List<PluginDescription.DownloadablePlugin> plugins = EditorPage.fetchNewPlugins(beta, announcementType, false);

            if(plugins.size() == 1) {
                // invokeNowOrWait blocks this thread until the dialog has been handled, so the
                // marking below happens after the user answers.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showSinglePluginDialog(false, plugins.get(0));
                    }
                });
            }
            else if(plugins.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showPluginListDialog(false, plugins);
                    }
                });
            }

            // Every fetched plugin is marked, including ones the user declined or deselected.
            for (PluginDescription.DownloadablePlugin plugin : plugins) {
                EditorPage.markAnnounced(plugin);
            }
        } catch (IOException e) {
            // A failed fetch is only logged and nothing is marked.
            e.printStackTrace();
        }
    }

    private static void notifyPluginUpdates() {
        final boolean checkForUpdate = EditorPage.isCheckForPluginUpdates();
        final boolean beta = EditorPage.isCheckForBetaPlugins();
        // Unlike new-plugin announcements, updates have a single on/off setting rather than an
        // announcement type.
        if(!checkForUpdate) {
            return;
        }
        try {
            final List<PluginDescription.DownloadablePlugin> updates = EditorPage.fetchAvailableUpgrades(beta, false);

            if(updates.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showSinglePluginDialog(true, updates.get(0));
                    }
                });
            }
            else if(updates.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showPluginListDialog(true, updates);
                    }
                });
            }

            // As with new plugins, all fetched updates are marked regardless of the user's choice.
            for (PluginDescription.DownloadablePlugin update : updates) {
                EditorPage.markAnnounced(update);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void showSinglePluginDialog(final boolean isUpdate, final PluginDescription.DownloadablePlugin plugin) {
        final String pluginOrUpdate = isUpdate ? "plugin update" : "plugin";
        final String PluginOrUpdate = isUpdate ? "Plugin Update" : "Plugin";
        final List<PluginDescription.DownloadablePlugin> plugins = Collections.singletonList(plugin);
        String downloadText = "Download and Install";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {downloadText, "Don't Install"}, "New " + PluginOrUpdate + " Available");
        // Allows 30 pixels more than the default maximum width.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 30);

        OptionsPanel optionsPanel = new OptionsPanel();

        optionsPanel.addSpanningComponent(new JLabel("A new " + pluginOrUpdate + " is available for download:"));

        String description = isUpdate ? plugin.getUpdateDescription() : plugin.getDescription();

        JComponent textComponentForDialog = Dialogs.createTextComponentForDialog(description, true, dialogOptions);
        // The text component borrows a plain scroll pane's border; when it is itself a scroll
        // pane, its view is made opaque white so the description reads on a white background.
        textComponentForDialog.setBorder(new JScrollPane().getBorder());
        if(textComponentForDialog instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) textComponentForDialog;
            scrollPane.getViewport().getView().setBackground(Color.white);
            if(scrollPane.getViewport().getView() instanceof JComponent) {
                ((JComponent) scrollPane.getViewport().getView()).setOpaque(true);
            }
        }

        optionsPanel.addSpanningComponent(textComponentForDialog);
        JCheckBox checkBox = new GCheckBox("Don't check for new " + pluginOrUpdate + "s");
        // The checkbox is passed as the dialog's extra component and read after the dialog
        // returns, whichever button was pressed.
        Object buttonClicked = Dialogs.showDialog(dialogOptions, optionsPanel, checkBox);
        // For an update this turns off update checks; for a new plugin it sets the announcement
        // type to CHECK_FOR_NONE.
        if(checkBox.isSelected()) {
            if(isUpdate) {
                EditorPage.setCheckForPluginUpdates(false);
            }
            else {
                EditorPage.setAnnouncementType(EditorPage.AnnouncementType.CHECK_FOR_NONE);
            }
        }
        // The result is compared with the button label string, so any other result installs
        // nothing.
        if(downloadText.equals(buttonClicked)) {
            EditorPage.downloadAndInstall(plugins, null, null, isUpdate);
        }
    }

    private static void showPluginListDialog(final boolean isUpdate, final List<PluginDescription.DownloadablePlugin> updates) {
        final String pluginOrUpdate = isUpdate ? "plugin updates" : "plugins";
        final String PluginOrUpdate = isUpdate ? "Plugin Updates" : "Plugins";
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("New " + pluginOrUpdate + " are available for download:"));

        PluginTable.PluginControl buttonsToShow = isUpdate ? PluginTable.PluginControl.UPDATE : PluginTable.PluginControl.INSTALL;

        // A new-plugin table is given CHECK_FOR_ANY; an update table gets null.
        final PluginTable table = new PluginTable(true, buttonsToShow, true, isUpdate, isUpdate ? null : EditorPage.AnnouncementType.CHECK_FOR_ANY, false);
        table.setDownloadablePluginsData(updates, Collections.<PluginDescription.DownloadablePlugin>emptySet());
        table.setPreferredSize(new Dimension(700, 220));
        optionsPanel.addSpanningComponent(table);

        final Dialogs.DialogAction updateAll = new Dialogs.DialogAction("Download and Install " + PluginOrUpdate) {
            @Override
            public boolean performed(GDialog pandialog) {
                return true;
            }
        };
        // Starts disabled; the listener enables it only while at least one plugin in the table is
        // selected.
        updateAll.setEnabled(false);

        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean enabled = false;
                for (Boolean isSelected : table.getDownloadablePluginStates().values()) {
                    if(isSelected) {
                        enabled = true;
                        break;
                    }
                }
                updateAll.setEnabled(enabled);
            }
        };
        // Called once directly so the button matches the table's initial selection before any
        // change event fires.
        listener.objectChanged();
        table.addStateChangedListener(listener);

        final Dialogs.DialogAction notUpdateAll = new Dialogs.DialogAction("Don't Install") {
            // Both actions only return true; which one was chosen is read from the dialog's return
            // value below.
            @Override
            public boolean performed(GDialog pandialog) {
                return true;
            }
        };
        JCheckBox checkBox = new GCheckBox("Don't check for new " + pluginOrUpdate);

        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{updateAll, notUpdateAll}, "New " + PluginOrUpdate + " Available", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(1400);
        // Caps the dialog size at 1400 by 440.
        dialogOptions.setMaxHeight(440);

        Object selectedOption = Dialogs.showDialog(dialogOptions, optionsPanel, checkBox);
        if(updateAll.equals(selectedOption)) {
            List<PluginDescription.DownloadablePlugin> pluginsToInstall = new ArrayList<PluginDescription.DownloadablePlugin>();
            // Only rows whose state is true are installed, and the table is passed along with
            // them.
            for (Map.Entry<PluginDescription.DownloadablePlugin, Boolean> pluginToSelectedEntry : table.getDownloadablePluginStates().entrySet()) {
                if(pluginToSelectedEntry.getValue()) {
                    pluginsToInstall.add(pluginToSelectedEntry.getKey());
                }
            }

            EditorPage.downloadAndInstall(pluginsToInstall, null, table, isUpdate);
        }
        // The opt-out checkbox is honoured after any install, whichever button was chosen.
        if(checkBox.isSelected()) {
            if(isUpdate) {
                EditorPage.setCheckForPluginUpdates(false);
            }
            else {
                EditorPage.setAnnouncementType(EditorPage.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }

    /**
     * When set, testOverride replaces BuildInfo.isRunningTest(), switching BetaExpiryChecker's
     * early return on or off.
     */
    public static Boolean testOverride = null;
    static boolean isRunningTest() {
        return testOverride != null ? testOverride : BuildInfo.isRunningTest();
    }
}
