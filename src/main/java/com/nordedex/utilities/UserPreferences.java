package com.nordedex.utilities;

import java.util.prefs.Preferences;

/**
 * The node of the user preferences (in the data location) for the program's own general settings.
 */
public class UserPreferences {
    public static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UserPreferences.class);
    }
}
