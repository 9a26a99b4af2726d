/*
 * Downloads a URL on its own thread and passes the local file to the subclass's importFile. When a
 * drop event is given, it is completed as successful only after importFile returns, and as failed
 * when the download gave no file. A download error is reported in a dialog rather than thrown.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import unnamed.DebugLog;

public abstract class UrlImportThread extends Thread {
    private final DropTargetDropEvent dropEvent;
    private final URL url;

    public UrlImportThread(final DropTargetDropEvent dropEvent, final URL url) {
        super("Download and import from URL: " + url);
        this.dropEvent = dropEvent;
        this.url = url;
    }

    @Override
    public void run() {
        File file = null;
        UrlDownloader downloadedFile = null;
        try {
            downloadedFile = new UrlDownloader();
            file = downloadedFile.download(this.url);
        }
        catch (IOException e1) {
            // file stays null, so the drop is marked failed below.
            Dialogs.showMessageDialog("Failed to download file.  Reason: " + e1.getMessage(), "Download Failed");
        }
        if (file != null) {
            this.importFile(file);
            if (dropEvent != null) {
                dropEvent.dropComplete(true);
            }
        } else if (dropEvent != null) {
            dropEvent.dropComplete(false);
        }
        
        // Shows "-" when creating the downloader failed, leaving it null.
        DebugLog.info("Download and import complete for " + (downloadedFile != null ? downloadedFile.getSourceName() : "-"));
    }

    /**
     * Runs on this background thread with the downloaded file, before the drop is completed.
     */
    protected abstract void importFile(File file);
}
