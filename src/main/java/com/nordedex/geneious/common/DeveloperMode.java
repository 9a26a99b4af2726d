package com.nordedex.geneious.common;

/**
 * Developer mode: switched on by the system property "iseek.developerMode=true".
 */
public class DeveloperMode {
    public static boolean isEnabled() {
        return Boolean.getBoolean("iseek.developerMode");
    }
}
