/*
 * Backs SequenceUtilities by building consensus sequences with ConsensusGenerator;
 * setImplementation registers an instance with SequenceUtilities.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

public class SequenceUtilitiesImplementation implements SequenceUtilities.Implementation{

    public static void setImplementation() {
        SequenceUtilities.setImplementation(new SequenceUtilitiesImplementation());
    }

    public SequenceDocument generateConsensusSequence(SequenceAlignmentDocument alignment, ProgressListener progress) throws DocumentOperationException {
        // Two of the three options come from the alignment itself: its free-end-gap flag, and
        // whether it has a contig reference, meaning an index of 0 or more, so a negative index
        // gives false.
        ConsensusOptions options = new ConsensusOptions(true, alignment.isFreeEndGapAlignment(), alignment.getContigReferenceSequenceIndex() >= 0);
        return ConsensusGenerator.generateConsensus(alignment, options, progress);
    }
}
