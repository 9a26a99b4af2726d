package com.nordedex.geneious.publicapi.utilities;

import jebl.util.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Recognises gzip and zip files by their first bytes and reads their uncompressed content.
 */
public class CompressionUtilities {

    public enum CompressionMethod {
        GZIP(".gz", ".gzip"),
        ZIP(".zip");

        private final List<String> possibleExtensions;

        CompressionMethod(String... extensions) {
            possibleExtensions = Collections.unmodifiableList(Arrays.asList(extensions));
        }

        /** The file name endings (with their dot) this compression is usually given. */
        public List<String> getPossibleExtensions() {
            return possibleExtensions;
        }
    }

    /** A compressed file and how it is compressed. */
    public static class CompressedFileWrapper {
        private final File file;
        private final CompressionMethod method;

        CompressedFileWrapper(File file, CompressionMethod method) {
            this.file = file;
            this.method = method;
        }

        public File getFile() {
            return file;
        }

        public CompressionMethod getMethod() {
            return method;
        }

        /**
         * The uncompressed content (of the first entry, for a zip file). Progress follows the compressed bytes read.
         */
        public InputStream getUncompressedInputStream(ProgressListener progressListener) throws IOException {
            InputStream raw = new BufferedInputStream(new ProgressInputStream(progressListener, new FileInputStream(file), file.length()));
            try {
                if (method == CompressionMethod.GZIP) {
                    return new GZIPInputStream(raw);
                }
                ZipInputStream zip = new ZipInputStream(raw);
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        return zip;
                    }
                }
                zip.close();
                throw new IOException("The zip file " + file.getName() + " contains no files");
            } catch (IOException | RuntimeException e) {
                GeneralUtilities.attemptClose(raw);
                throw e;
            }
        }

        /** Up to {@code count} characters from the start of the uncompressed content, read as UTF-8. */
        public String getFirstUncompressedCharacters(int count) throws IOException {
            Reader reader = new InputStreamReader(getUncompressedInputStream(ProgressListener.EMPTY), StandardCharsets.UTF_8);
            try {
                char[] chars = new char[count];
                int total = 0;
                int n;
                while (total < count && (n = reader.read(chars, total, count - total)) != -1) {
                    total += n;
                }
                return new String(chars, 0, total);
            } finally {
                GeneralUtilities.attemptClose(reader);
            }
        }
    }

    /**
     * @return the wrapper when the file starts with the gzip or zip signature, otherwise null
     */
    public static CompressedFileWrapper getCompressedFile(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        byte[] header = new byte[4];
        int n;
        InputStream in = new FileInputStream(file);
        try {
            n = in.read(header);
        } finally {
            GeneralUtilities.attemptClose(in);
        }
        if (n >= 2 && (header[0] & 0xff) == 0x1f && (header[1] & 0xff) == 0x8b) {
            return new CompressedFileWrapper(file, CompressionMethod.GZIP);
        }
        if (n == 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4) {
            return new CompressedFileWrapper(file, CompressionMethod.ZIP);
        }
        return null;
    }
}
