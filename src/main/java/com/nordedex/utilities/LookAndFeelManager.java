package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.UIManager;

/**
 * Chooses the Swing look and feel at start.
 */
public class LookAndFeelManager {

    /**
     * @param reportFailure print why the look and feel could not be used; otherwise the current one stays silently
     * @return true if it is in use now
     */
    public static boolean setLookAndFeel(String className, boolean reportFailure) {
        try {
            UIManager.setLookAndFeel(className);
            return true;
        } catch (Exception e) {
            if (reportFailure) {
                System.err.println("Could not use the look and feel " + className + ": " + e);
            }
            return false;
        } catch (LinkageError e) {
            if (reportFailure) {
                System.err.println("Could not use the look and feel " + className + ": " + e);
            }
            return false;
        }
    }

    /** The look and feel of the operating system. */
    public static boolean setSystemLookAndFeel() {
        return setLookAndFeel(UIManager.getSystemLookAndFeelClassName(), true);
    }

    /** The look and feel Swing chooses by itself (the one named by swing.defaultlaf when that is set). */
    public static boolean setDefaultLookAndFeel() {
        String named = System.getProperty("swing.defaultlaf");
        return setLookAndFeel(named != null ? named : UIManager.getCrossPlatformLookAndFeelClassName(), true);
    }

    /** True on a Java older than 7 (the legacy Apple Java 6). */
    public static boolean isLegacyJava() {
        return !SystemUtilities.isJava7OrLater();
    }
}
