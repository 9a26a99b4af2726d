package com.nordedex.utilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * The preferences as they are on a fresh install: no stored values (each setting then takes the default its code
 * gives), plus the values of the defaults file default_preferences.xml on the class path when the installation has
 * one.
 */
public class DefaultPreferences {
    static final String DEFAULTS_RESOURCE = "/default_preferences.xml";

    private final boolean removeStoredValues;
    private final boolean importDefaultsFile;

    /**
     * @param removeStoredValues remove every stored value and node below the root first
     * @param importDefaultsFile then import the installation's defaults file, if there is one
     */
    public DefaultPreferences(boolean removeStoredValues, boolean importDefaultsFile) {
        this.removeStoredValues = removeStoredValues;
        this.importDefaultsFile = importDefaultsFile;
    }

    /** The values that "restore defaults" keeps: none are marked so in this program. */
    public static PersistentPreferences getPersistentPreferences() {
        return new PersistentPreferences();
    }

    public void apply(Preferences root) throws BackingStoreException, IOException, InvalidPreferencesFormatException {
        if (removeStoredValues) {
            root.clear();
            for (String child : root.childrenNames()) {
                root.node(child).removeNode();
            }
        }
        if (importDefaultsFile) {
            InputStream defaults = DefaultPreferences.class.getResourceAsStream(DEFAULTS_RESOURCE);
            if (defaults != null) {
                InputStream in = new BufferedInputStream(defaults);
                try {
                    Preferences.importPreferences(in);
                } finally {
                    in.close();
                }
            }
        }
    }
}
