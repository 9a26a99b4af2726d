package com.nordedex.utilities;

import java.io.IOException;

/**
 * An IOException passed through code that can't throw checked exceptions (e.g. an Iterator).
 */
public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(IOException cause) {
        super(cause.getMessage(), cause);
    }

    public IOException getCause() {
        return (IOException) super.getCause();
    }
}
