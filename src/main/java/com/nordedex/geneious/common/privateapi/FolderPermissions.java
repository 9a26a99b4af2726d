package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * Rules for changing folders.
 */
public final class FolderPermissions {

    private FolderPermissions() {
    }

    /**
     * @return true if deleting the folder loses no documents (it and its subfolders are empty), so
     * it may be deleted without asking
     */
    public static boolean canDelete(WritableDatabaseService folder) {
        return folder.getDocumentCount(true) == 0;
    }
}
