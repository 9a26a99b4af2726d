/*
 * Presents a byte array as a read-only CharSequence, mapping each byte to the char with the same
 * value from 0 to 255. subSequence shares the array and only narrows the start/end window, so no
 * bytes are copied. toString decodes with ISO-8859-1, which gives the same mapping as charAt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

/** Residues kept as one byte per character (ASCII), half the memory of a String. */
public final class ByteBackedCharSequence implements CharSequence {
    private final byte[] bytes;
    private final int start;
    private final int end;

    public ByteBackedCharSequence(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    private ByteBackedCharSequence(byte[] bytes, int start, int end) {
        this.bytes = bytes;
        this.start = start;
        this.end = end;
    }

    public int length() {
        return end - start;
    }

    public char charAt(int index) {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("" + index);
        }
        // & 0xff reads each byte as 0 to 255; for example, byte -61 becomes char 195.
        return (char) (bytes[start + index] & 0xff);
    }

    public CharSequence subSequence(int from, int to) {
        if (from < 0 || to > length() || from > to) {
            throw new IndexOutOfBoundsException(from + ".." + to);
        }
        // Offsets are relative to this window: with start 2, subSequence(1, 3) covers array
        // positions 3 to 5.
        return new ByteBackedCharSequence(bytes, start + from, start + to);
    }

    @Override
    public String toString() {
        return new String(bytes, start, length(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
