package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Aligns plain residue strings; the program turns the aligned strings back into an alignment document.
 */
public abstract class AlignmentOperation {

    public abstract String getName();

    /**
     * @return where the aligner sorts among the others offered
     */
    public abstract double getTabPosition();

    public abstract boolean supportsAlphabet(SequenceDocument.Alphabet alphabet);

    /**
     * @param sequences the ungapped residues, in input order
     * @return the gapped residues in the same order, all of one length
     */
    public abstract List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @return every residue character the aligner accepts, gap included
     */
    public abstract String getSupportedCharacters(SequenceDocument.Alphabet alphabet);

    public abstract boolean isProOnly();

    public Options getOptions(SequenceDocument.Alphabet alphabet) {
        return null;
    }
}
