package com.nordedex.geneious.common.consensusSequence;

/** How a consensus is called from an alignment. */
public final class ConsensusOptions {
    final boolean ignoreGaps;
    final boolean ignoreEndGaps;
    final boolean excludeReference;

    /**
     * @param ignoreGaps a column's gaps don't count in the vote (a column of gaps only gives a gap)
     * @param ignoreEndGaps gaps before a row's first or after its last residue don't count
     * @param excludeReference the contig reference row doesn't vote
     */
    public ConsensusOptions(boolean ignoreGaps, boolean ignoreEndGaps, boolean excludeReference) {
        this.ignoreGaps = ignoreGaps;
        this.ignoreEndGaps = ignoreEndGaps;
        this.excludeReference = excludeReference;
    }
}
