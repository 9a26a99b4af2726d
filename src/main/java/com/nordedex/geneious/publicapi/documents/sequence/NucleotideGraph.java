package com.nordedex.geneious.publicapi.documents.sequence;

/** Chromatogram (trace) data behind a nucleotide sequence. */
public interface NucleotideGraph {
    /** @param nucleotide 0 to 3 for A, C, G, T */
    boolean hasChromatogramValues(int nucleotide);
}
