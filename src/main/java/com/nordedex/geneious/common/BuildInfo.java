package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

/**
 * Facts about this build: its date and whether it is a beta (pre-release) build.
 */
public class BuildInfo {

    public static boolean isBetaBuild() {
        return ProductInfo.isPreRelease();
    }

    public static boolean isBeta() {
        return isBetaBuild();
    }

    public static boolean isRunningTest() {
        return TestGeneious.isRunningTest();
    }

    /**
     * @return the time the program's classes (or jar) were written. No setting changes it: a beta's expiry counts from it.
     * @throws ParseException if the build date can't be known
     */
    public static Date getBuildDate() throws ParseException {
        try {
            java.security.CodeSource source = BuildInfo.class.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null) {
                File file = new File(source.getLocation().toURI());
                if (file.isDirectory()) {
                    file = new File(file, BuildInfo.class.getName().replace('.', File.separatorChar) + ".class");
                }
                if (file.exists()) {
                    return new Date(file.lastModified());
                }
            }
        } catch (Exception e) {
            // fall through: the build date is unknown
        }
        throw new ParseException("The build date is unknown", 0);
    }
}
