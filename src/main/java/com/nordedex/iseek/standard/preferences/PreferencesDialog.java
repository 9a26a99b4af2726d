/*
 * Runs the global Preferences dialog: tabs come from PreferencesTabRegistry, each is refreshed and
 * placed in a PreferenceTabbedPane, and closing, OK and Cancel all save. OK and Cancel save every
 * ordinary tab first and stop at the first that refuses. Plugins and general preferences are saved
 * next, while a "Saving preferences..." dialog is shown. OK then disposes the dialog; Cancel
 * reloads the tabs and keeps the selected index. Per-dialog change listeners hear when the
 * selected tab is saved, and static global listeners hear after a full save, refresh or reset.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.PreferenceUtils;

@SuppressWarnings({"MagicNumber"})
public class PreferencesDialog extends PreferencesDialogBase {


    protected PreferenceTabbedPane tabbedPane;
    private List<PreferencesTab> tabs;

    // Shared by all dialogs; the static synchronized methods below are the only access to it.
    private static WeakReferenceList<SimpleListener> globalListeners = new WeakReferenceList<SimpleListener>();
    private List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();

    public static synchronized void addGlobalListener(SimpleListener listener) {
        globalListeners.add(listener);
    }

    public static synchronized void removeGlobalListener(SimpleListener listener) {
        globalListeners.remove(listener);
    }

    static synchronized void fireGlobalChange() {
        for (SimpleListener listener : globalListeners) {
            listener.objectChanged();
        }
    }

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    // Saves only the selected tab through the tabbed pane, then calls this dialog's change
    // listeners; reached from window closing, close() and the OK path.
    final void saveAndNotify() {
        tabbedPane.saveSelectedTab();
        for (SimpleListener listener : changeListeners) {
            listener.objectChanged();
        }
    }

    final void loadTabs() {
        // Takes the current list from the registry on each call and refreshes every tab before the
        // pane is initialised, so the pane shows freshly loaded values; the pane itself is created
        // once and reused.
        tabs = PreferencesTabRegistry.getTabs();
        for(PreferencesTab tab : tabs) {
            tab.refresh();
        }

        if(tabbedPane == null) {
            tabbedPane = new PreferenceTabbedPane();
        }

        tabbedPane.initialiseTabs(tabs);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Closing the window from its frame still saves the selected tab and notifies listeners.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                saveAndNotify();
            }
        });
    }

    public void selectDocumentTab() {
        String documentTabName = null;
        // If several tabs are PluginsAndFeaturesPreferencePane, the last one's name is used; with
        // none, the selection stays as it is.
        for (PreferencesTab tab : tabs) {
            if(tab instanceof PluginsAndFeaturesPreferencePane) {
                documentTabName = tab.getTabName();
            }
        }
        if(documentTabName != null) {
            tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(documentTabName));
        }
    }

    /**
     * Constructor for Preferences dialog
     */
    public PreferencesDialog() {
        super(GuiUtilities.getMainFrame(), "Preferences");
        // Must run before tabbedPane is used, since loadTabs is what creates the pane.
        loadTabs();
        tabbedPane.restoreSavedSelectedTab();

        tabbedPane.getActionMap().put("escape_close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        // Escape anywhere in the focused window calls close(), which saves like any other close.
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "escape_close");
    }

    @Override
    public void okPressed() {
        savePreferences(true);
    }

    @Override
    protected void close() {
        // Hands the current general credentials and local-bypass flag to PreferenceSynchronizer
        // before saving and closing.
        PreferenceSynchronizer.setCredentials(GeneralPreferences.loadGeneralPreferences().getCredentials());
        PreferenceSynchronizer.setBypassLocal(GeneralPreferences.loadGeneralPreferences().isBypassLocal());
        saveAndNotify();
        super.close();
    }

    @Override
    public void cancelPressed() {
        // Cancel also saves, but keeps the dialog open and reloads the tabs instead of disposing
        // it.
        savePreferences(false);
    }

    private void savePreferences(final boolean dispose) {
        PluginsAndFeaturesPreferencePane temppane = null;
        GeneralPreferencesPanel tmpPanel = null;
        // Plugins and general tabs are held back for the ordered save below; any other tab whose
        // saveOptions returns false ends the whole save, with nothing disposed.
        for(PreferencesTab tab : this.tabs) {
            if(tab instanceof PluginsAndFeaturesPreferencePane){
                temppane = (PluginsAndFeaturesPreferencePane)tab;
            } else if(tab instanceof GeneralPreferencesPanel){
                tmpPanel = (GeneralPreferencesPanel)tab;
            } else {
                if(!tab.saveOptions()) {
                    return;
                }
            }
        }
        final PluginsAndFeaturesPreferencePane pluginsAndFeaturesPreferencePanel = temppane;
        final GeneralPreferencesPanel generalPreferencesPanel = tmpPanel;
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Plugins are saved inside the delay dialog's runnable, then the general panel is
                // saved through invokeNowOrLater.
                pluginsAndFeaturesPreferencePanel.savePlugins();
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        // A failed general save stops here, leaving the dialog open and skipping
                        // the global change.
                        if(!generalPreferencesPanel.saveOptions()) {
                            return;
                        }
                        if(dispose) {
                            PreferencesDialog.this.saveAndNotify();
                            dialog.dispose();
                        } else {
                            // The old index is restored only if the reloaded pane still has enough
                            // tabs; e.g. index 5 with 4 tabs leaves the pane's own selection.
                            int selectedIndex = tabbedPane.getSelectedIndex();
                            loadTabs();
                            if(selectedIndex < tabbedPane.getTabCount()) {
                                tabbedPane.setSelectedIndex(selectedIndex);
                            }
                        }
                        // refreshAll calls fireGlobalChange again, so global listeners are called
                        // twice for each completed save.
                        fireGlobalChange();
                        refreshAll();
                    }
                });


            }
        };


        // Runs r while showing "Saving preferences..." over the window that holds the tab pane.
        new DelayDialog(
                (Dialog) SwingUtilities.getRootPane(getComponent()).getParent(), r,
               "Saving preferences...", false);
    }

    public boolean refreshAll() {
        int errorCount = 0;

        // Refreshes every tab, redraws the pane and then tells the global listeners.
        for(PreferencesTab tab : tabs) {
            tab.refresh();
        }
        tabbedPane.revalidate();
        tabbedPane.repaint();
        fireGlobalChange();
        return errorCount == 0;
    }

    @Override
    public void restoreDefaults() {
        DebugLog.log("requesting restore default");
        // Returns without changing anything unless the user confirms.
        if (!Dialogs.showYesNoDialog("Are you sure you want to reset all preferences to defaults?\nThis includes restoring window positions and sizes to their original values.\nSome preferences may require restarting " + ProductInfo.getApplicationName() + " to take effect.", "Restore default preferences", this.owner, Dialogs.DialogIcon.WARNING)) {
            return;
        }
        // Global defaults are restored first, then each resettable tab resets itself, then
        // everything is refreshed so the tabs show the new values.
        PreferenceUtils.restoreDefaults();
        // Every ResettablePreferencesTab is reset.
        for(PreferencesTab tab : tabs) {
            if(tab instanceof ResettablePreferencesTab) {
                ((ResettablePreferencesTab)tab).resetToDefaults();
            }
        }
        refreshAll();
    }

    @Override
    public Component getComponent() {
        return tabbedPane;
    }

}
