/*
 * Server end of a Windows named pipe used as the pipe connection. The constructor creates the pipe
 * under a random name, and the inherited connection thread blocks in tryConnect until a client
 * connects. Messages are then written through the pipe server.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.windows.WindowsPipeServer;

import java.util.UUID;

public class WindowsPipeServerConnection extends AbstractPipeConnection {
    private final WindowsPipeServer pipeServer;
    private final String pipeName;

    public WindowsPipeServerConnection() throws WindowsPipeServer.CouldNotCreatePipeException, WindowsPipeServer.CouldNotAcceptConnectionToPipeException {
           UUID uuid = UUID.randomUUID();
           // The random UUID keeps pipe names distinct between instances; getPipeName makes the
           // name available to the client side.
           pipeName = "geneious-" + uuid.toString();
           pipeServer = new WindowsPipeServer(pipeName);
   }

    @Override
    protected boolean tryConnect() {
        try {
            pipeServer.awaitConnection();
            return true;
        } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void writeMessage(String message) {
        try {
            pipeServer.writeMessage(message);
        } catch (WindowsPipeServer.MessageWritingException e) {
            // A failed write is printed and the message is dropped; sendMessage returns normally
            // either way.
            e.printStackTrace();
        }
    }

    public String getPipeName() {
        return pipeName;
    }
}
