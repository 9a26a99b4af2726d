package com.nordedex.geneious.publicapi.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Small general helpers.
 */
public class GeneralUtilities {

    /** Closes the stream, ignoring null and any IOException. */
    public static void attemptClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes a debugging line to standard error. */
    public static void println(Object message) {
        System.err.println(message);
    }

    /** A stable sort of the list in place. */
    @SuppressWarnings("unchecked")
    public static void sort(List list, Comparator comparator) {
        Collections.sort(list, comparator);
    }

    public static boolean safeEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /** Throws the throwable unchecked: RuntimeExceptions and Errors as they are, others wrapped. Null does nothing. */
    public static void rethrow(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new RuntimeException(throwable);
    }
}
