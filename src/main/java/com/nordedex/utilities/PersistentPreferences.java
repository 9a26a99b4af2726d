package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Preference values that survive "restore defaults": the nodes that hold them and their keys.
 */
public class PersistentPreferences {
    private final Map<Preferences, List<String>> keysByNode = new LinkedHashMap<Preferences, List<String>>();

    public List<Preferences> getNodes() {
        return new ArrayList<Preferences>(keysByNode.keySet());
    }

    public List<String> getKeys(Preferences node) {
        List<String> keys = keysByNode.get(node);
        return keys == null ? new ArrayList<String>() : new ArrayList<String>(keys);
    }
}
