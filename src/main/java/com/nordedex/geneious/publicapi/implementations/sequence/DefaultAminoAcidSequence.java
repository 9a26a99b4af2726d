/*
 * Protein form of the in-memory sequence document: it reports the PROTEIN alphabet, and its
 * two-argument constructor uses an empty description and the current time as the creation date.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;

import java.util.Date;

/** A protein sequence held in memory. */
public class DefaultAminoAcidSequence extends DefaultSequenceDocument implements AminoAcidSequenceDocument {
    public DefaultAminoAcidSequence() {
    }

    public DefaultAminoAcidSequence(String name, CharSequence sequence) {
        this(name, "", sequence, new Date());
    }

    public DefaultAminoAcidSequence(String name, String description, CharSequence sequence, Date creationDate) {
        super(name, description, sequence, creationDate);
    }

    public Alphabet getAlphabet() {
        return Alphabet.PROTEIN;
    }
}
