/*
 * Builds an ungapped copy of a sequence: it strips every '-' from the residues, picks a protein or
 * a nucleotide document by the source alphabet, and maps the annotations onto the new coordinates
 * through gap information read from the original gapped residues.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

/** Makes new sequences out of parts of others. */
public class SequenceExtractionUtilities {
    private SequenceExtractionUtilities() {
    }

    /** @return a copy without gaps ('-'), its annotations moved to the ungapped positions */
    public static SequenceDocument removeGaps(SequenceDocument sequence) {
        String residues = sequence.getCharSequence().toString().replace("-", "");
        // Any alphabet other than PROTEIN yields a nucleotide document; only name, description,
        // residues and creation date go into the constructor, and annotations and topology are set
        // after it.
        DefaultSequenceDocument copy = sequence.getAlphabet() == SequenceDocument.Alphabet.PROTEIN
                ? new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), residues, sequence.getCreationDate())
                : new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), residues, sequence.getCreationDate());
        // The gap information has to come from the original sequence, because the copy has no gaps
        // left to locate; annotations lying wholly inside gaps are dropped from the copy.
        copy.setAnnotations(SequenceGapInformation.forSequenceDocument(sequence).adjustAnnotationsForGapRemoval(sequence.getSequenceAnnotations()));
        copy.setCircular(sequence.isCircular());
        return copy;
    }
}
