/*
 * Builds a majority-rule consensus sequence from an alignment by reading every row's residues
 * once, then voting column by column. Each row's first and last residue positions are found up
 * front so that end gaps can be told apart from inner gaps. The options decide which gaps vote and
 * whether the reference row votes. Progress is reported, and cancellation checked, every 1000
 * columns, and the result is a new protein or nucleotide sequence named after the alignment.
 */
package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/** Calls a majority-rule consensus of an alignment: each column gives its most frequent residue. */
public class ConsensusGenerator {
    private ConsensusGenerator() {
    }

    /** Ties go to the residue first seen in the column (top row first). */
    public static SequenceDocument generateConsensus(SequenceAlignmentDocument alignment, ConsensusOptions options, ProgressListener progress) throws DocumentOperationException {
        int rows = alignment.getNumberOfSequences();
        // -1 matches no row index, so with excludeReference off every row votes.
        int reference = options.excludeReference ? alignment.getContigReferenceSequenceIndex() : -1;
        String[] residues = new String[rows];
        int[] first = new int[rows];
        int[] last = new int[rows];
        int length = 0;
        for (int r = 0; r < rows; r++) {
            residues[r] = alignment.getSequence(r).getSequenceString();
            // Rows may differ in length; the consensus spans the longest row, and shorter rows are
            // skipped past their end.
            length = Math.max(length, residues[r].length());
            first[r] = firstResidue(residues[r]);
            last[r] = lastResidue(residues[r]);
        }
        StringBuilder consensus = new StringBuilder(length);
        for (int column = 0; column < length; column++) {
            if (column % 1000 == 0) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progress.setProgress(column, length);
            }
            Map<Character, Integer> counts = new LinkedHashMap<Character, Integer>();
            char best = '-';
            int bestCount = 0;
            for (int r = 0; r < rows; r++) {
                if (r == reference || column >= residues[r].length()) {
                    continue;
                }
                // Upper-casing makes 'a' and 'A' vote together.
                char c = Character.toUpperCase(residues[r].charAt(column));
                // With ignoreEndGaps, a gap before first[r] or after last[r] is skipped. E.g. in
                // row "--AC-" first is 2 and last is 3, so its gaps in columns 0, 1 and 4 don't
                // count. An all-gap row has first = length and last = -1, so none of its gaps
                // count.
                if (c == '-' && (options.ignoreGaps || (options.ignoreEndGaps && (column < first[r] || column > last[r])))) {
                    continue;
                }
                int count = counts.containsKey(c) ? counts.get(c) + 1 : 1;
                counts.put(c, count);
            }
            for (Map.Entry<Character, Integer> entry : counts.entrySet()) {
                // Strict > together with the LinkedHashMap's insertion order gives ties to the
                // residue counted first: column values A, G, G, A give A. If nothing was counted,
                // best stays '-'.
                if (entry.getValue() > bestCount) {
                    best = entry.getKey();
                    bestCount = entry.getValue();
                }
            }
            consensus.append(best);
        }
        String name = "Consensus of " + alignment.getName();
        return alignment.getSequenceType() == SequenceType.AMINO_ACID
                ? new DefaultAminoAcidSequence(name, "", consensus, new Date())
                : new DefaultNucleotideSequence(name, "", consensus, new Date());
    }

    private static int firstResidue(String row) {
        for (int i = 0; i < row.length(); i++) {
            if (row.charAt(i) != '-') return i;
        }
        return row.length();
    }

    private static int lastResidue(String row) {
        for (int i = row.length() - 1; i >= 0; i--) {
            if (row.charAt(i) != '-') return i;
        }
        return -1;
    }
}
