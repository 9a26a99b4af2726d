package com.nordedex.utilities;

import java.io.File;

/**
 * How the program's Java runtime was installed.
 */
public class JavaInstallation {
    /**
     * True when the program runs on a Java that was not installed with it (no "jre" folder in the program's folder,
     * i.e. the working folder).
     */
    public static boolean isWithoutBundledJre() {
        File javaHome = new File(System.getProperty("java.home")).getAbsoluteFile();
        File programFolder = new File(System.getProperty("user.dir")).getAbsoluteFile();
        return !javaHome.getPath().startsWith(programFolder.getPath());
    }
}
