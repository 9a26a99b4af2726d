package com.nordedex.utilities;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Reads preferences by path.
 */
public class PreferenceUtilities {

    /**
     * The stored value of a user preference, or null when it was never set (or its node does not exist), so that
     * "not set" can be told apart from a default.
     *
     * @param nodePath the absolute path of the node, e.g. "/com/nordedex/plugins/usageTracking"
     */
    public static String getPreference(String nodePath, String key) {
        Preferences root = Preferences.userRoot();
        try {
            if (!root.nodeExists(nodePath)) {
                return null;
            }
        } catch (BackingStoreException e) {
            return null;
        }
        return root.node(nodePath).get(key, null);
    }
}
