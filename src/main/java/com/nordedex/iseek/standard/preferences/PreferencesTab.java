package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

/**
 * The contents of a tab in the global Preferences pane.
 *
 */
public interface PreferencesTab {
    /**
     * @return The name to display for this tab.
     */
    public String getTabName();

    /**
     * @return The contents of the tab.
     */
    public Component getTabComponent();

    /**
     * @return An icon to display in the tab header
     */
    public Icon getTabIcon();

    /**
     * Performs any actions required to refresh the tab.
     */
    public void refresh();

    /**
     * Attempts to save any settings in the options panel.
     * @return true if options were saved successfully, or false if the options could not be saved
     */
    public boolean saveOptions();
}
