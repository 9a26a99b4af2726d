/*
 * Base for threads that read launcher messages and act on them. A subclass supplies runReadLoop,
 * which runs as the thread body and calls dispatchMessage for each message received.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;

import java.io.File;

public abstract class MessageReaderThread extends Thread {


    protected void dispatchMessage(String message) {
        if(message.startsWith(AbstractPipeConnection.OPEN_FILE_PREFIX)) {
            String filenameOrURL = message.substring(AbstractPipeConnection.OPEN_FILE_PREFIX.length());
            if (filenameOrURL.startsWith(GeneiousUrlHandler.URL_SCHEME)) {
                GeneiousUrlHandler.handleUrl(filenameOrURL);
            } else {
                File toOpen = new File(filenameOrURL);
                if(toOpen.exists()) {
                    FileImportManager.importOnDoubleClick(toOpen);
                } else {
                    Dialogs.showMessageDialog("Could not open file because it could not be found:\n" + filenameOrURL, "Failed To Open", null, Dialogs.DialogIcon.ERROR);
                }
            }
        }
    }

    abstract protected void runReadLoop();

    public void run() {
        runReadLoop();
    }
}
