/*
 * Creates a blocking, message-type pipe that allows one instance and uses 64 KiB buffers in each
 * direction. awaitConnection blocks until a client such as WindowsPipeClient opens the pipe. After
 * that, each writeMessage call sends one string as one message, in the order the calls are made.
 */
package com.nordedex.windows;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;

/**
 * The writing end of a Windows named pipe in message mode: creates the pipe \\.\pipe\&lt;name&gt;, waits for the
 * reader to connect, then sends it messages.
 */
public class WindowsPipeServer {

    public static class CouldNotCreatePipeException extends Exception {
        public CouldNotCreatePipeException(String message) {
            super(message);
        }
    }

    public static class CouldNotAcceptConnectionToPipeException extends Exception {
        public CouldNotAcceptConnectionToPipeException(String message) {
            super(message);
        }
    }

    public static class MessageWritingException extends Exception {
        public MessageWritingException(String message) {
            super(message);
        }
    }

    /**
     * Sizes the system's input and output buffering of the pipe; a message longer than this can
     * still be written.
     */
    private static final int BUFFER_SIZE = 65536;
    private final Pointer pipe;

    public WindowsPipeServer(String name) throws CouldNotCreatePipeException {
        try {
            // A maximum of 1 instance makes a second server with the same name fail, and a timeout
            // of 0 uses the system default.
            pipe = Kernel32.INSTANCE.CreateNamedPipeW(new WString("\\\\.\\pipe\\" + name), Kernel32.PIPE_ACCESS_DUPLEX,
                    Kernel32.PIPE_TYPE_MESSAGE | Kernel32.PIPE_READMODE_MESSAGE | Kernel32.PIPE_WAIT, 1, BUFFER_SIZE, BUFFER_SIZE, 0, null);
        } catch (Throwable e) {
            throw new CouldNotCreatePipeException("Named pipes are not available: " + e);
        }
        // Both null and -1 count as failure; the error code is read at once.
        if (pipe == null || Kernel32.INVALID_HANDLE_VALUE.equals(pipe)) {
            throw new CouldNotCreatePipeException("Could not create the pipe " + name + " (error " + Kernel32.INSTANCE.GetLastError() + ")");
        }
    }

    /** Blocks until the reader has opened the pipe. */
    public void awaitConnection() throws CouldNotAcceptConnectionToPipeException {
        // ConnectNamedPipe returns false with ERROR_PIPE_CONNECTED when the client opened the pipe
        // between creation and this call, so that case counts as connected.
        if (!Kernel32.INSTANCE.ConnectNamedPipe(pipe, null)) {
            int error = Kernel32.INSTANCE.GetLastError();
            if (error != Kernel32.ERROR_PIPE_CONNECTED) {
                throw new CouldNotAcceptConnectionToPipeException("Could not accept a connection to the pipe (error " + error + ")");
            }
        }
    }

    /** Sends the text (UTF-8) as one message. */
    public void writeMessage(String message) throws MessageWritingException {
        // UTF-8 matches the decoding in WindowsPipeClient.readMessage.
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        IntByReference written = new IntByReference();
        // The whole text must go out in one WriteFile, so that the reader receives it as a single
        // message; a partial write counts as failure.
        if (!Kernel32.INSTANCE.WriteFile(pipe, bytes, bytes.length, written, null) || written.getValue() != bytes.length) {
            throw new MessageWritingException("Could not write to the pipe (error " + Kernel32.INSTANCE.GetLastError() + ")");
        }
        // Flushing waits until the client has read what was written.
        Kernel32.INSTANCE.FlushFileBuffers(pipe);
    }
}
