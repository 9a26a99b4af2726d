package com.nordedex.iseek.standard.preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the preferences dialog: General, Plugins and Features, and Behaviour.
 */
class PreferencesTabRegistry {

    /** @return new tab instances, so each opening of the dialog shows the stored values */
    static List<PreferencesTab> getTabs() {
        List<PreferencesTab> tabs = new ArrayList<PreferencesTab>();
        tabs.add(new GeneralPreferencesPanel());
        tabs.add(new PluginsAndFeaturesPreferencePane());
        tabs.add(new BehaviourPreferencesTab());
        return tabs;
    }
}
