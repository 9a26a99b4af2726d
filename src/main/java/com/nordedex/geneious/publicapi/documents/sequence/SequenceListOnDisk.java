package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/** Sequences of a large list or alignment that are read from disk when needed. */
public class SequenceListOnDisk {
    private SequenceListOnDisk() {
    }

    /** The rows of an alignment that are not held in memory. */
    public interface AlignmentData {
        List<? extends SequenceDocument> getSequences();
    }
}
