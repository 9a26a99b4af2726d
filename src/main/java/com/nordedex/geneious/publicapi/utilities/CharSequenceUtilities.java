/*
 * Small CharSequence helpers: counting one character, a lazy repeated view of a sequence, and
 * copying any CharSequence into a String through charAt.
 */
package com.nordedex.geneious.publicapi.utilities;

/**
 * Helpers for CharSequences.
 */
public class CharSequenceUtilities {

    /** Counts the occurrences of c in the sequence. */
    public static int count(char c, CharSequence sequence) {
        int count = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /** The sequence repeated the given number of times, without copying it until asked to. */
    public static CharSequence repeatedCharSequence(final CharSequence sequence, final int times) {
        final int unit = sequence.length();
        return new CharSequence() {
            public int length() {
                // Computed on each call from the unit length and the repeat count; for "AC"
                // repeated 3 times it is 6.
                return unit * times;
            }

            public char charAt(int index) {
                if (index < 0 || index >= length()) {
                    throw new IndexOutOfBoundsException("index " + index + " length " + length());
                }
                // The index wraps into the unit: for "AC" repeated 3 times, index 5 gives 5 % 2 =
                // 1, so C; an empty unit gives length 0, so this line is never reached.
                return sequence.charAt(index % unit);
            }

            public CharSequence subSequence(int start, int end) {
                StringBuilder builder = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    // Copies characters through charAt, so bounds are checked for each index and
                    // the result is a new StringBuilder, not a view.
                    builder.append(charAt(i));
                }
                return builder;
            }

            public String toString() {
                return CharSequenceUtilities.toString(this);
            }
        };
    }

    public static String toString(CharSequence sequence) {
        StringBuilder builder = new StringBuilder(sequence.length());
        for (int i = 0; i < sequence.length(); i++) {
            builder.append(sequence.charAt(i));
        }
        return builder.toString();
    }
}
