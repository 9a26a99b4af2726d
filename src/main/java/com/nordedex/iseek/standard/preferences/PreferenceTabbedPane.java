package com.nordedex.iseek.standard.preferences;

import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;

/**
 * The tabs of the preferences dialog. The selected tab is remembered (by name) for the next time the dialog opens.
 */
public class PreferenceTabbedPane extends JTabbedPane {

    static final String SELECTED_TAB_KEY = "selectedPreferencesTab";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(PreferenceTabbedPane.class);
    }

    /** Replaces the tabs with these, keeping the selected tab where it still exists. */
    public void initialiseTabs(List<PreferencesTab> tabs) {
        String selected = getSelectedIndex() >= 0 ? getTitleAt(getSelectedIndex()) : null;
        removeAll();
        for (PreferencesTab tab : tabs) {
            addTab(tab.getTabName(), tab.getTabIcon(), tab.getTabComponent());
        }
        if (selected != null && indexOfTab(selected) >= 0) {
            setSelectedIndex(indexOfTab(selected));
        }
    }

    /** Remembers which tab is selected (its settings are saved by OK or Apply, not here). */
    public void saveSelectedTab() {
        int index = getSelectedIndex();
        if (index >= 0) {
            getPreferences().put(SELECTED_TAB_KEY, getTitleAt(index));
        }
    }

    public void restoreSavedSelectedTab() {
        String name = getPreferences().get(SELECTED_TAB_KEY, null);
        if (name != null && indexOfTab(name) >= 0) {
            setSelectedIndex(indexOfTab(name));
        }
    }
}
