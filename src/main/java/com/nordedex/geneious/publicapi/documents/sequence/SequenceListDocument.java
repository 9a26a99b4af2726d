/*
 * Gives the nucleotide and amino-acid members of a sequence list as two separate typed lists.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/** A list of nucleotide and/or amino-acid sequences. */
public interface SequenceListDocument extends PluginDocument {
    List<NucleotideSequenceDocument> getNucleotideSequences();

    List<AminoAcidSequenceDocument> getAminoAcidSequences();
}
