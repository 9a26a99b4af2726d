/*
 * Builds a new sequence document of the same kind as a given one, keeping its name, description,
 * creation date and circularity but using new residues and annotations.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.List;

/**
 * Makes a new sequence like a given one (name, description, date, alphabet, topology) with other residues and annotations.
 */
final class SequenceDocumentCopier {

    private SequenceDocumentCopier() {
    }

    static SequenceDocument copyWith(SequenceDocument sequence, String residues, List<SequenceAnnotation> annotations) {
        DefaultSequenceDocument copy;
        // Only nucleotide documents give a nucleotide copy; any other sequence becomes an amino
        // acid sequence, whatever its actual type.
        if (sequence instanceof NucleotideSequenceDocument) {
            copy = new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), residues, sequence.getCreationDate());
        } else {
            copy = new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), residues, sequence.getCreationDate());
        }
        copy.setAnnotations(annotations);
        // Circularity is not a constructor argument, so it is set after construction, alongside
        // the annotations passed in.
        copy.setCircular(sequence.isCircular());
        return copy;
    }
}
