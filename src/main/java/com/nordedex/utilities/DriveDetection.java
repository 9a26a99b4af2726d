package com.nordedex.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds out whether a folder is on a network drive or inside a folder that file synchronisation software keeps in
 * step with other computers, both of which are bad places for a data location.
 */
public class DriveDetection {
    private static final List<String> NETWORK_FILE_SYSTEMS = Arrays.asList("nfs", "nfs4", "cifs", "smbfs", "smb", "smb2",
            "afpfs", "webdav", "davfs", "sshfs", "fuse.sshfs", "9p", "ncpfs");
    private static final String[][] SYNC_SERVICES = {{"dropbox", "Dropbox"}, {"google drive", "Google Drive"},
            {"googledrive", "Google Drive"}, {"onedrive", "OneDrive"}, {"icloud", "iCloud"}, {"mobile documents", "iCloud"},
            {"box sync", "Box"}, {"spideroak", "SpiderOak"}, {"nextcloud", "Nextcloud"}, {"owncloud", "ownCloud"}};

    /** True when the folder (or its nearest existing parent) is on a network file system or a UNC path. */
    public static boolean isNetworkDrive(File file) {
        if (file.getPath().startsWith("\\\\") || file.getPath().startsWith("//")) {
            return true;
        }
        Path path = nearestExisting(file);
        if (path == null) {
            return false;
        }
        try {
            FileStore store = Files.getFileStore(path);
            return NETWORK_FILE_SYSTEMS.contains(store.type().toLowerCase(Locale.ENGLISH));
        } catch (IOException e) {
            return false;
        }
    }

    /** The name of the synchronisation service whose folder holds this one (e.g. "Dropbox"), or null. */
    public static String getSyncServiceName(File file) {
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            String name = f.getName().toLowerCase(Locale.ENGLISH);
            for (String[] service : SYNC_SERVICES) {
                if (name.equals(service[0]) || name.startsWith(service[0] + " ") || name.startsWith(service[0] + "-")) {
                    return service[1];
                }
            }
        }
        return null;
    }

    private static Path nearestExisting(File file) {
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (f.exists()) {
                return f.toPath();
            }
        }
        return null;
    }
}
