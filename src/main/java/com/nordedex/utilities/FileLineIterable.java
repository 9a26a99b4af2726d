/*
 * Streams a UTF-8 text file to a for-each loop one line at a time. Each iterator() call opens its
 * own reader, and the returned iterator reads one line ahead, so hasNext only checks the buffered
 * line.
 */
package com.nordedex.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The lines of a text file (UTF-8) for a for-each loop. The file is opened when iteration starts and closed at its
 * end; a read failure is thrown as RuntimeIOException.
 */
public class FileLineIterable implements Iterable<String> {
    private final File file;

    public FileLineIterable(File file) {
        this.file = file;
    }

    public Iterator<String> iterator() {
        final BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
        return new Iterator<String>() {
            // Reading ahead at creation means an empty file gives hasNext false at once, with the
            // reader already closed.
            private String next = read();

            private String read() {
                try {
                    String line = reader.readLine();
                    if (line == null) {
                        // After end of input, next stays null, so next() throws before read runs
                        // again on the closed reader.
                        reader.close();
                    }
                    return line;
                } catch (IOException e) {
                    // A failure while closing is dropped so that the original read error is the
                    // one thrown.
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                    throw new RuntimeIOException(e);
                }
            }

            public boolean hasNext() {
                return next != null;
            }

            public String next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                String line = next;
                // An IOException on the following line is thrown from this call, and the line
                // already read is not returned.
                next = read();
                return line;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
