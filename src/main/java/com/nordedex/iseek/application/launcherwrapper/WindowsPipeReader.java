/*
 * Client end of a Windows named pipe. It connects in the constructor, so connection failures reach
 * the caller. It then loops on the reader thread, dispatching each message received.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.windows.WindowsPipeClient;

import unnamed.DebugLog;

public class WindowsPipeReader extends MessageReaderThread {

    private final WindowsPipeClient pipeClient;

    public WindowsPipeReader(String pipeName) throws WindowsPipeClient.CouldNotConnectToPipeException, WindowsPipeClient.CouldNotSwitchModesException {
        System.out.println("Initializing pipe client");
        pipeClient = new WindowsPipeClient(pipeName);
        System.out.println("Success");
    }
     @Override
     protected void runReadLoop() {
        // Runs until the system reports shutdown, and a null state counts as not shutting down.
        // After a read error the trace is printed and the loop pauses for 200 ms, so a broken pipe
        // does not cause a busy loop.
        while (!Boolean.TRUE.equals(SystemUtilities.isSystemShuttingDown())) {

            try {
               String message = pipeClient.readMessage();
               DebugLog.debug("Message received!: " + message);
               dispatchMessage(message);
            } catch (WindowsPipeClient.ErrorReadingFromPipeException e) {
                e.printStackTrace();
                ThreadUtilities.sleep(200);
            }

        }
     }

}
