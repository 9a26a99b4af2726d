package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

/** A document that is both a sequence and the alignment it was built from (such as a contig consensus). */
public interface CombinedAlignmentAndSequenceDocument extends SequenceDocument {
    SequenceAlignmentDocument getAlignmentDocument();

    /** @return true if it is shown as its sequence, false as its alignment */
    boolean showSequenceView();
}
