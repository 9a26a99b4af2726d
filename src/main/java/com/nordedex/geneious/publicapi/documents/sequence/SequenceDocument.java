/*
 * Declares the read side of a single sequence: its residues as a CharSequence or a String, its
 * length, annotations, circularity and alphabet. It also carries a % GC field constant and a
 * Transformer hook that maps one sequence document to another.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/** A nucleotide or amino-acid sequence with its annotations. */
public interface SequenceDocument extends PluginDocument {
    DocumentField PERCENT_GC_FIELD = new DocumentField("% GC", "The percentage of G and C residues", "percentGC", Double.class, false, false);

    /**
     * Lets callers tell nucleotide rows from protein rows; DefaultAlignmentDocument reads it from
     * its first row.
     */
    enum Alphabet {
        NUCLEOTIDE, PROTEIN
    }

    /** Turns one sequence into another, for example its reverse complement. */
    interface Transformer {
        SequenceDocument transformSequence(SequenceDocument sequence) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
    }

    CharSequence getCharSequence();

    String getSequenceString();

    int getSequenceLength();

    List<SequenceAnnotation> getSequenceAnnotations();

    boolean isCircular();

    Alphabet getAlphabet();
}
