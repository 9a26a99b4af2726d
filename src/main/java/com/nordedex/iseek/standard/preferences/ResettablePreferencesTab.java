package com.nordedex.iseek.standard.preferences;

/**
 * A preferences tab whose settings "Restore Defaults" resets.
 */
public interface ResettablePreferencesTab extends PreferencesTab {
    void resetToDefaults();
}
