/*
 * Builds a DefaultAlignmentDocument from any alignment, giving callers an editable copy that keeps
 * the rows, the contig reference index, each row's referenced document and the consensus
 * annotations.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;

/** Copies of alignments that can be changed. */
public class AlignmentCopies {
    private AlignmentCopies() {
    }

    /** @return an editable copy with the same rows, row annotations and consensus annotations */
    public static SequenceAlignmentDocument copyAlignment(SequenceAlignmentDocument alignment) {
        DefaultAlignmentDocument copy = new DefaultAlignmentDocument(alignment.getName(), alignment.getSequences());
        // A negative index means there is no reference sequence, so the copy keeps its default.
        if (alignment.getContigReferenceSequenceIndex() >= 0) {
            copy.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());
        }
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            copy.setReferencedDocument(i, alignment.getReferencedDocument(i));
        }
        // The annotations go into a new list, so adding to or removing from the copy's list leaves
        // the original's unchanged.
        copy.setAnnotationsOnConsensus(new java.util.ArrayList<SequenceAnnotation>(alignment.getAnnotationsOnConsensus()));
        return copy;
    }
}
