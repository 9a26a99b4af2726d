package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Date;

/** A short nucleotide sequence such as a primer or probe. */
public class OligoSequenceDocument extends DefaultNucleotideSequence {
    /** The same field as SequenceDocument.PERCENT_GC_FIELD. */
    public static final DocumentField PERCENT_GC_FIELD = SequenceDocument.PERCENT_GC_FIELD;

    public OligoSequenceDocument() {
    }

    public OligoSequenceDocument(String name, String description, CharSequence sequence, Date creationDate) {
        super(name, description, sequence, creationDate);
    }
}
