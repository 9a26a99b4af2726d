/*
 * Declares for JNA the kernel32 functions and constants that WindowsPipeServer and
 * WindowsPipeClient share: creating a named pipe and waiting for its client, opening one as a
 * file, switching its read mode, and reading, writing, flushing and fetching the last error code.
 */
package com.nordedex.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

/**
 * The Windows functions for named pipes, called through JNA. Loaded only on Windows.
 */
interface Kernel32 extends Library {
    int PIPE_ACCESS_DUPLEX = 0x00000003;
    int PIPE_TYPE_MESSAGE = 0x00000004;
    int PIPE_READMODE_MESSAGE = 0x00000002;
    int PIPE_WAIT = 0x00000000;
    int GENERIC_READ = 0x80000000;
    int GENERIC_WRITE = 0x40000000;
    int OPEN_EXISTING = 3;
    /**
     * GetLastError codes that the pipe classes treat as success or as "keep reading" instead of
     * failure.
     */
    int ERROR_PIPE_CONNECTED = 535;
    int ERROR_MORE_DATA = 234;
    /**
     * The handle value -1 returned by CreateNamedPipeW and CreateFileW on failure; callers compare
     * it with equals.
     */
    Pointer INVALID_HANDLE_VALUE = Pointer.createConstant(-1);

    /**
     * Loaded when the interface is first initialised; both pipe constructors first touch it inside
     * a catch of Throwable, so a failed load becomes their own exception.
     */
    Kernel32 INSTANCE = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class);

    Pointer CreateNamedPipeW(WString name, int openMode, int pipeMode, int maxInstances, int outBufferSize,
                             int inBufferSize, int defaultTimeOut, Pointer securityAttributes);

    boolean ConnectNamedPipe(Pointer pipe, Pointer overlapped);

    Pointer CreateFileW(WString name, int desiredAccess, int shareMode, Pointer securityAttributes,
                        int creationDisposition, int flagsAndAttributes, Pointer templateFile);

    boolean SetNamedPipeHandleState(Pointer pipe, IntByReference mode, Pointer maxCollectionCount, Pointer collectDataTimeout);

    boolean WriteFile(Pointer file, byte[] buffer, int bytesToWrite, IntByReference bytesWritten, Pointer overlapped);

    boolean ReadFile(Pointer file, byte[] buffer, int bytesToRead, IntByReference bytesRead, Pointer overlapped);

    boolean FlushFileBuffers(Pointer file);

    int GetLastError();
}
