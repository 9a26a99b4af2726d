package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * One text value kept in the licence preferences between runs.
 */
public final class StoredValue {
    private final Preferences node;
    private final String name;

    StoredValue(Preferences node, String name) {
        this.node = node;
        this.name = name;
    }

    public String getValue(String defaultValue) {
        return node.get(name, defaultValue);
    }

    public void setValue(String value) {
        node.put(name, value);
    }
}
