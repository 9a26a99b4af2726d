package com.nordedex.geneious.publicapi.plugin;

import java.util.prefs.Preferences;

/**
 * Settings the user can edit by key in the advanced preferences editor. Reading a setting that is not
 * stored yet stores its default, so the key then shows in the editor.
 */
public class UserEditablePreferences {

    public static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UserEditablePreferences.class).node("userEditable");
    }

    public static boolean getBooleanSettingIfNotPresent(String key, boolean defaultValue) {
        Preferences preferences = getPreferences();
        if (preferences.get(key, null) == null) {
            preferences.putBoolean(key, defaultValue);
            return defaultValue;
        }
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getIntSettingIfNotPresent(String key, int defaultValue) {
        Preferences preferences = getPreferences();
        if (preferences.get(key, null) == null) {
            preferences.putInt(key, defaultValue);
            return defaultValue;
        }
        return preferences.getInt(key, defaultValue);
    }
}
