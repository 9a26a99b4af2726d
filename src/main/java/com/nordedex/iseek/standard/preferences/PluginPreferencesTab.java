/*
 * Adapts a PluginPreferences object to the PreferencesTab interface by asking the plugin for its
 * Options and showing their panel inside one reused BorderLayout panel. Options are rebuilt on
 * getTabComponent and on refresh, and saveOptions validates them before applying them back to the
 * plugin.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

public class PluginPreferencesTab implements PreferencesTab {
    private final PluginPreferences pluginPreferences;

    private JPanel panel;
    private Options options;

    public PluginPreferencesTab(PluginPreferences pluginPreferences) {
        this.pluginPreferences = pluginPreferences;
    }

    @Override
    public String getTabName() {
        return pluginPreferences.getTabName();
    }

    /**
     * Each call takes a fresh Options from the plugin; the panel contents are swapped only once
     * getTabComponent has created the panel.
     */
    private void reloadOptions() {
        options = pluginPreferences.getDisplayableOptions();
        if(panel != null) {
            panel.removeAll();
            panel.add(options.getPanel());
            panel.revalidate();
            panel.repaint();
        }
    }

    @Override
    public Component getTabComponent() {
        // The panel is created once and reused, so repeated calls return the same component with
        // new contents.
        if(panel == null) {
            panel = new GPanel(new BorderLayout());
        }
        reloadOptions();
        return panel;
    }

    @Override
    public Icon getTabIcon() {
        return pluginPreferences.getTabIcon();
    }

    @Override
    public void refresh() {
        // Reloading and then saving applies the freshly read options straight back; a validation
        // error also shows a dialog here.
        reloadOptions();
        saveOptions();
    }

    @Override
    public boolean saveOptions() {
        // options is set by reloadOptions, so getTabComponent or refresh must have run first. A
        // non-null message means the options are invalid: it is shown under the tab name and
        // nothing is applied.
        String errorMessage = options.verifyOptionsAreValid();
        if(errorMessage != null) {
            Dialogs.showMessageDialog(errorMessage, "Error in " + getTabName());
            return false;
        }

        pluginPreferences.applyDisplayableOptions(options);
        return true;
    }
}
