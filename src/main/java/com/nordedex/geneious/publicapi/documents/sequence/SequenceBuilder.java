package com.nordedex.geneious.publicapi.documents.sequence;

/** Helpers for building residue sequences. */
public class SequenceBuilder {
    private SequenceBuilder() {
    }

    /** @return the residues in one byte per character when they are all ASCII, else unchanged */
    public static CharSequence createCompactCharSequence(CharSequence residues) {
        if (residues instanceof ByteBackedCharSequence) {
            return residues;
        }
        byte[] bytes = new byte[residues.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = residues.charAt(i);
            if (c > 127) {
                return residues;
            }
            bytes[i] = (byte) c;
        }
        return new ByteBackedCharSequence(bytes);
    }
}
