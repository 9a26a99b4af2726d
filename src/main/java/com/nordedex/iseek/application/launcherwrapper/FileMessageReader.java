/*
 * Reads newline-terminated messages from a file on its own thread and hands each line to the
 * inherited dispatcher. The loop stops at end of stream, and a read error ends it the same way
 * because the line stays null; the reader is then closed.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import unnamed.DebugLog;

public class FileMessageReader extends MessageReaderThread {

    private FileReader fileReader;

    /**
     * The file is opened here, so a missing file makes construction fail instead of failing later
     * on the read thread.
     */
    public FileMessageReader(File pipeFile) throws FileNotFoundException {
        fileReader = new FileReader(pipeFile);
    }

    @Override
    protected void runReadLoop() {
        BufferedReader reader = new BufferedReader(fileReader);
        while(true){
            String msg = null;
            try {
                msg = reader.readLine();
            } catch (IOException ignored) {}
            if(msg == null){
                break;
            }
            DebugLog.trace("Message = " + msg);
            dispatchMessage(msg);

        }
        GeneralUtilities.attemptClose(reader);
    }
}
