package com.nordedex.geneious.publicapi.utilities;

import jebl.util.ProgressListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reports how much of a stream of known length has been read, and stops reading when the listener is cancelled.
 */
public class ProgressInputStream extends FilterInputStream {

    /** Thrown from a read once the progress listener reports cancelled. */
    public static class ProgressInterruptedIOException extends InterruptedIOException {
        public ProgressInterruptedIOException() {
            super("Canceled");
        }
    }

    private final ProgressListener progressListener;
    private final long length;
    private long bytesRead = 0;

    /**
     * @param length the stream's length in bytes; 0 or less reports indeterminate progress
     */
    public ProgressInputStream(ProgressListener progressListener, InputStream in, long length) {
        super(in);
        this.progressListener = progressListener == null ? ProgressListener.EMPTY : progressListener;
        this.length = length;
    }

    private void advance(long count) throws ProgressInterruptedIOException {
        if (count > 0) {
            bytesRead += count;
        }
        boolean canceled = length > 0 ? progressListener.setProgress(bytesRead, length) : progressListener.setIndeterminateProgress();
        if (canceled) {
            throw new ProgressInterruptedIOException();
        }
    }

    public int read() throws IOException {
        int b = super.read();
        advance(b < 0 ? 0 : 1);
        return b;
    }

    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        advance(n);
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        advance(skipped);
        return skipped;
    }
}
