package com.nordedex.geneious.publicapi.plugin;

import javax.swing.Icon;

/**
 * Preferences a plugin shows as its own tab in the preferences dialog.
 */
public abstract class PluginPreferences<T extends Options> {

    /** @return the tab title */
    public abstract String getTabName();

    /** @return fresh options holding the current values, for display */
    public abstract T getDisplayableOptions();

    /** Stores the values of options returned by {@link #getDisplayableOptions()} after the user edited them. */
    public abstract void applyDisplayableOptions(T options);

    /** @return the tab icon, or null for none */
    public Icon getTabIcon() {
        return null;
    }
}
