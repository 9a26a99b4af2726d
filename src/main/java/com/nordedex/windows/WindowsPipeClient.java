/*
 * Opens, as a file for reading and writing, a pipe that a WindowsPipeServer already created, and
 * switches the handle to message reading so each read stops at a message boundary. The constructor
 * must succeed before readMessage is used. readMessage joins a message larger than its 4096-byte
 * buffer from several ReadFile calls.
 */
package com.nordedex.windows;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The reading end of a Windows named pipe in message mode.
 */
public class WindowsPipeClient {

    public static class CouldNotConnectToPipeException extends Exception {
        public CouldNotConnectToPipeException(String message) {
            super(message);
        }
    }

    public static class CouldNotSwitchModesException extends Exception {
        public CouldNotSwitchModesException(String message) {
            super(message);
        }
    }

    public static class ErrorReadingFromPipeException extends Exception {
        public ErrorReadingFromPipeException(String message) {
            super(message);
        }
    }

    private final Pointer pipe;

    /** Opens \\.\pipe\&lt;name&gt; and switches it to message reading. */
    public WindowsPipeClient(String name) throws CouldNotConnectToPipeException, CouldNotSwitchModesException {
        try {
            // OPEN_EXISTING with share mode 0 fails when no server has created the pipe yet,
            // instead of creating anything.
            pipe = Kernel32.INSTANCE.CreateFileW(new WString("\\\\.\\pipe\\" + name), Kernel32.GENERIC_READ | Kernel32.GENERIC_WRITE,
                    0, null, Kernel32.OPEN_EXISTING, 0, null);
        } catch (Throwable e) {
            // Throwable also catches errors raised while JNA loads the library, which are not
            // exceptions.
            throw new CouldNotConnectToPipeException("Named pipes are not available: " + e);
        }
        // GetLastError is read straight after the failed call, before any other native call can
        // overwrite it.
        if (pipe == null || Kernel32.INVALID_HANDLE_VALUE.equals(pipe)) {
            throw new CouldNotConnectToPipeException("Could not connect to the pipe " + name + " (error " + Kernel32.INSTANCE.GetLastError() + ")");
        }
        // A handle opened by the client starts in byte read mode; without this switch, reads would
        // not report message ends, and ERROR_MORE_DATA would never arrive.
        if (!Kernel32.INSTANCE.SetNamedPipeHandleState(pipe, new IntByReference(Kernel32.PIPE_READMODE_MESSAGE), null, null)) {
            throw new CouldNotSwitchModesException("Could not switch the pipe to message mode (error " + Kernel32.INSTANCE.GetLastError() + ")");
        }
    }

    /** Blocks until a whole message has arrived and returns it (read as UTF-8). */
    public String readMessage() throws ErrorReadingFromPipeException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            IntByReference read = new IntByReference();
            // A false result with ERROR_MORE_DATA means the message is longer than the buffer. For
            // 10000 bytes, reads return 4096, then 4096, both false, then 1808 with true.
            boolean complete = Kernel32.INSTANCE.ReadFile(pipe, buffer, buffer.length, read, null);
            // The bytes are kept before the result is checked, because a partial read still
            // delivers valid data.
            message.write(buffer, 0, read.getValue());
            if (complete) {
                return new String(message.toByteArray(), StandardCharsets.UTF_8);
            }
            int error = Kernel32.INSTANCE.GetLastError();
            if (error != Kernel32.ERROR_MORE_DATA) {
                throw new ErrorReadingFromPipeException("Could not read from the pipe (error " + error + ")");
            }
        }
    }
}
