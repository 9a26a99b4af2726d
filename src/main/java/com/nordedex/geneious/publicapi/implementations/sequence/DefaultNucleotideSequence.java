/*
 * Nucleotide form of the in-memory sequence document: it reports the NUCLEOTIDE alphabet and
 * narrows the return type of createCopy.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.Date;

/** A nucleotide sequence held in memory. */
public class DefaultNucleotideSequence extends DefaultSequenceDocument implements NucleotideSequenceDocument {
    public DefaultNucleotideSequence() {
    }

    public DefaultNucleotideSequence(String name, CharSequence sequence) {
        this(name, "", sequence, new Date());
    }

    public DefaultNucleotideSequence(String name, String description, CharSequence sequence, Date creationDate) {
        super(name, description, sequence, creationDate);
    }

    @Override
    public DefaultNucleotideSequence createCopy() {
        // The superclass copy is typed DefaultSequenceDocument, so the cast narrows it; it throws
        // ClassCastException if the clone is not a nucleotide document.
        return (DefaultNucleotideSequence) super.createCopy();
    }

    public Alphabet getAlphabet() {
        return Alphabet.NUCLEOTIDE;
    }
}
