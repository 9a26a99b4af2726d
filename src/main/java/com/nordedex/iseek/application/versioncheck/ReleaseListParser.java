package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.JavaInstallation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReleaseListParser {
    private Map<String, String> landingUrls = new HashMap<String, String>();
    /**
     * String major version, UpgradeVersion release
     */
    private Map<String, UpgradeVersion> latestReleases = new HashMap<String, UpgradeVersion>();
    private final BufferedReader reader;
    private final boolean includeBeta;

    public static ReleaseListParser loadInstance(BufferedReader reader, boolean includeBeta, boolean reload) throws IOException {
        boolean needToLoad;
        synchronized (ReleaseListParser.class) {
            needToLoad = instance == null || reload;
        }
        if(needToLoad) {
            ReleaseListParser parser = new ReleaseListParser(reader, includeBeta);
            parser.readReleases();
            synchronized (ReleaseListParser.class) {
                instance = parser;
            }
        }
        synchronized (ReleaseListParser.class) {
            return instance;
        }
    }

    public static ReleaseListParser getInstance() {
        synchronized (ReleaseListParser.class) {
            return instance;
        }
    }

    private static ReleaseListParser instance;

    ReleaseListParser(BufferedReader reader, boolean includeBeta) {
        this.reader = reader;
        this.includeBeta = includeBeta;
    }

    /**
     * Reads through release list file.
     *
     * @throws IOException
     */
    void readReleases() throws IOException{
        String line;
        while((line = reader.readLine()) != null) {
            boolean beta = false;
            if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                continue;
            }
            /*
             * currently, this formatting can be either:
             *
             *     major (\\d+)? landing (url)
             * or
             *     major (\\d+)? (?:release|beta) (\\d+)? dir (url)
             *
             * so as soon as we see the characters 'landing ' or 'release ' we know which it is
             */
            
            int firstSpace = line.indexOf(" ");
            String major = line.substring(0, firstSpace);
            String remainder = line.substring(firstSpace + 1);
            String dir;
            if (remainder.startsWith("landing ")) {
                String landingUrl = remainder.substring("landing ".length());
                landingUrls.put(major, landingUrl);
                continue;
            } else if (remainder.startsWith("beta ")) {
                if (!includeBeta) {
                    continue;
                }

                beta = true;
                dir = remainder.substring(5);
            } else if (remainder.startsWith("release ")) {
                dir = remainder.substring(8);
            } else {
                assert false;
                continue;
            }
            int index = dir.indexOf(" ");

            if (index == -1) {
                continue;
            }

            String folder = dir.substring(0, index);
            dir = dir.substring(index + 1);

            if (!dir.contains(getPlatformKey())) {
                continue;
            }

            String filename = dir;
            if(!filename.startsWith("Geneious_")) {
                continue;
            }

            int firstUnderscore = filename.indexOf("_", 10);
            int secondUnderscore = EdtUtilities.indexOfAny(filename, new String[] {".", "_with_jre"});
            if(secondUnderscore == -1 || firstUnderscore == -1) { // no version
                continue;
            }
            if(getPlatform() == Utils.Platform.MacOS ?
                    (filename.contains("jre") == JavaInstallation.isWithoutBundledJre()) :
                    (filename.contains("jre") != hasJre())) { // is this a build for the platform we're running?
                continue;
            }

            String version = filename.substring((firstUnderscore + 1), (secondUnderscore)).replaceAll("_","\\.");
            if (VersionUtilities.compareMajorVersion(ProductInfo.getMajorVersion(), version) < 0) {
                if(shouldReplace(version, latestReleases.get(major))) {
                    latestReleases.put(major, new UpgradeVersion(major, version, filename, folder, beta));
                }
            }
        }
    }

    /**
     * Returns the platform which will be looked for in the GeneiousVersions.txt file.
     * @return The string to use.
     * @throws IllegalStateException If we were unable to determine the correct string to use.
     */
    static String getPlatformKey() {
        Utils.Platform platform = getPlatform();
        if(platform == Utils.Platform.Linux) {
            return is64Bit() && hasJre() ? "linux64" : "unix";
        }
        if(platform == Utils.Platform.MacOS) {
            return "mac64";
        }
        if(platform == Utils.Platform.Windows) {
            return is64Bit() ? "win64" : "windows";
        }
        throw new IllegalStateException("Unsupported platform");
    }


    /**
     * Determines whether the first file should be considered for upgrade over the second.
     * @param firstVersion The version of the first file
     * @param other The version of the other file, if any.
     * @return true if the first file compares better than the second, if they are equal and the second is a beta,
     * or if the second file is null altogether.
     */
    private static boolean shouldReplace(String firstVersion, UpgradeVersion other) {
        if(other == null) {
            return true;
        }
        int result = VersionUtilities.compareVersions(other.version, firstVersion);
        return result < 0 || (result == 0 && other.isBeta);
    }

    public static Boolean jreOverride = null;

    private static boolean hasJre() {
        if(jreOverride != null) {
            return jreOverride;
        }
        return new File("jre").exists();
    }

    public static Utils.Platform platformOverride = null;
    private static Utils.Platform getPlatform() {
        if(platformOverride != null) {
            return platformOverride;
        }
        return EdtUtilities.getPlatform();
    }

    public static Boolean is64BitOverride = null;
    public static boolean is64Bit() {
        return is64BitOverride != null ? is64BitOverride : SystemUtilities.is64BitVM();
    }

    String getLandingUrl(String majorVersion) {
        return landingUrls.get(majorVersion);
    }

    List<UpgradeVersion> getReleases() {
        return new ArrayList<UpgradeVersion>(latestReleases.values());
    }

    boolean isEmpty() {
        return latestReleases.isEmpty();
    }

    public UpgradeVersion getRelease(String majorVersion) {
        return latestReleases.get(majorVersion);
    }
}
