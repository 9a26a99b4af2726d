package com.nordedex.geneious.publicapi.documents.sequence;

/** A nucleotide sequence that may carry chromatogram (trace) values. */
public interface NucleotideGraphSequenceDocument extends NucleotideSequenceDocument, NucleotideGraph {
}
