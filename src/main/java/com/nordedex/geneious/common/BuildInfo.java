package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
     * @return the date in the system property "iseek.buildDate" (yyyy-MM-dd) if set, else the time the
     * program's classes (or jar) were last written.
     * @throws ParseException if the system property is not a date
     */
    public static Date getBuildDate() throws ParseException {
        String property = System.getProperty("iseek.buildDate");
        if (property != null) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(property);
        }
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
            // fall through: the build date is unknown, count it as now
        }
        return new Date();
    }
}
