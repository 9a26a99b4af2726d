package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BackupFileImporter extends DocumentFileImporter{
    public String[] getPermissibleExtensions() {
        return new String[]{BackupAction.ARCHIVE_EXTENSION};
    }

    public String getFileTypeDescription() {
        return "Geneious full backup";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String header) {
        if(isZipHeader(header)) {
            return AutoDetectStatus.MAYBE;
        }
        else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    private static boolean isZipHeader(String header) {
        return header.startsWith("PK\u0003\u0004");
    }

    public void importDocuments(final File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                RestoreBackupAction.importArchiveBackup(file);
            }
        });
        throw new DocumentImportException.Canceled();
    }

}
