/*
 * Records, for a gapped residue string, the 1-based gapped position of each non-gap residue, and
 * uses that ascending table to move annotation intervals between ungapped and gapped coordinates.
 * Gap insertion looks positions up directly. Gap removal binary-searches the table, rounding
 * interval starts up and ends down so each interval shrinks to the residues it covers. Both
 * directions build new annotations with the name, type, interval directions and qualifiers of the
 * old ones, leaving the input list as it was.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the gaps ('-') of a gapped sequence are, to move annotations between the ungapped and
 * the gapped coordinates (both 1-based).
 */
public final class SequenceGapInformation {
    /** ungappedToGapped[i] is the gapped position of ungapped residue i + 1. */
    private final int[] ungappedToGapped;
    private final int gappedLength;

    /**
     * A single scan builds the table, e.g. "A-CG" gives [1, 3, 4] with a gapped length of 4.
     */
    private SequenceGapInformation(CharSequence gapped) {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < gapped.length(); i++) {
            if (gapped.charAt(i) != '-') {
                positions.add(i + 1);
            }
        }
        ungappedToGapped = new int[positions.size()];
        for (int i = 0; i < ungappedToGapped.length; i++) {
            ungappedToGapped[i] = positions.get(i);
        }
        gappedLength = gapped.length();
    }

    public static SequenceGapInformation forSequenceDocument(SequenceDocument gappedSequence) {
        return new SequenceGapInformation(gappedSequence.getCharSequence());
    }

    /** @return the annotations, given on the ungapped sequence, moved onto the gapped one */
    public List<SequenceAnnotation> adjustAnnotationsForGapInsertion(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> adjusted = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Each end is mapped on its own, so a residue range that spans gaps widens to
                // include them, e.g. ungapped 1..2 of "A-CG" becomes 1..3.
                intervals.add(new SequenceAnnotationInterval(toGapped(interval.getMinimumIndex()), toGapped(interval.getMaximumIndex()), interval.getDirection()));
            }
            adjusted.add(copyWithIntervals(annotation, intervals));
        }
        return adjusted;
    }

    /** @return the annotations, given on the gapped sequence, moved onto the ungapped one */
    public List<SequenceAnnotation> adjustAnnotationsForGapRemoval(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> adjusted = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int min = toUngapped(interval.getMinimumIndex(), true);
                int max = toUngapped(interval.getMaximumIndex(), false);
                // An interval lying wholly inside a run of gaps maps to min greater than max and
                // is left out, e.g. gapped 2..2 of "A-CG" gives min 2 and max 1.
                if (min <= max) {
                    intervals.add(new SequenceAnnotationInterval(min, max, interval.getDirection()));
                }
            }
            // An annotation left with no intervals is omitted from the result rather than kept
            // empty.
            if (!intervals.isEmpty()) {
                adjusted.add(copyWithIntervals(annotation, intervals));
            }
        }
        return adjusted;
    }

    private int toGapped(int ungapped) {
        // Positions below 1 are returned unchanged.
        if (ungapped < 1) {
            return ungapped;
        }
        // Positions past the last residue keep their distance beyond the gapped end, e.g. ungapped
        // 5 of "A-CG" (3 residues) becomes 4 + 2 = 6.
        if (ungapped > ungappedToGapped.length) {
            return gappedLength + (ungapped - ungappedToGapped.length);
        }
        return ungappedToGapped[ungapped - 1];
    }

    /** @param roundUp for a gap position, take the next residue rather than the previous one */
    private int toUngapped(int gapped, boolean roundUp) {
        // The table is strictly increasing, so binarySearch applies; a hit at index i is residue i
        // + 1.
        int index = java.util.Arrays.binarySearch(ungappedToGapped, gapped);
        if (index >= 0) {
            return index + 1;
        }
        // On a miss, insertion counts the residues before the gap position: rounding down returns
        // that residue, and rounding up returns the next, which is one past the last residue for
        // trailing gaps.
        int insertion = -index - 1;
        return roundUp ? insertion + 1 : insertion;
    }

    /**
     * Only name, type, the new intervals and the qualifiers' names and values are carried into the
     * new annotation.
     */
    private static SequenceAnnotation copyWithIntervals(SequenceAnnotation annotation, List<SequenceAnnotationInterval> intervals) {
        SequenceAnnotation copy = new SequenceAnnotation(annotation.getName(), annotation.getType(),
                intervals.toArray(new SequenceAnnotationInterval[intervals.size()]));
        for (com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            copy.addQualifier(qualifier.getName(), qualifier.getValue());
        }
        return copy;
    }
}
