package com.nordedex.geneious.publicapi.documents.sequence;

/** A DNA or RNA sequence. */
public interface NucleotideSequenceDocument extends SequenceDocument {
}
