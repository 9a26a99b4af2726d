/*
 * Represents a user's residue selection as an ordered list of intervals, each covering a run of
 * sequence indices and a 0-based, max-exclusive residue range. A selection can be built from
 * intervals, from an annotation's intervals or from XML, and written back to XML through the
 * nested interval's own toXML and fromXML. Sequence indices carry a residue type and a document
 * kind, and both take part in equality, so the same number under a different kind is a different
 * sequence. Zero-length intervals are stored but ignored by isEmpty and getNonZeroLengthIntervals.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * The residues a user selected in sequence viewers: a list of intervals, each on a range of sequences (by their
 * index among the selected sequences of one type and kind) and a range of residues (min inclusive, max exclusive).
 */
public class SequenceSelection implements XMLSerializable {

    /**
     * Whether an index counts stand-alone sequences (also those in sequence lists) or sequences within alignments.
     */
    public enum SequenceDocumentType { Sequence, Alignment }

    /**
     * Kept in insertion order with duplicates allowed; the selection's equals and hashCode depend
     * on this order.
     */
    private final List<SelectionInterval> intervals = new ArrayList<SelectionInterval>();

    public SequenceSelection() {
    }

    public SequenceSelection(SelectionInterval[] intervals) {
        // Arrays.asList only wraps the array; the list constructor then copies its elements into
        // the field, so later writes to the array do not change the selection.
        this(Arrays.asList(intervals));
    }

    public SequenceSelection(List<SelectionInterval> intervals) {
        this.intervals.addAll(intervals);
    }

    /**
     * The selection of every interval of an annotation on one sequence.
     */
    public SequenceSelection(SequenceIndex index, SequenceAnnotation annotation) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Subtracting 1 from the minimum and keeping the maximum treats annotation intervals
            // as 1-based with both ends inclusive: an annotation interval 5..10 becomes [4,10),
            // length 6.
            intervals.add(new SelectionInterval(index, interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
        }
    }

    public SequenceSelection(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public List<SelectionInterval> getIntervals() {
        // A read-only view of the live list, so it reflects a later fromXML call.
        return Collections.unmodifiableList(intervals);
    }

    public List<SelectionInterval> getNonZeroLengthIntervals() {
        List<SelectionInterval> result = new ArrayList<SelectionInterval>();
        for (SelectionInterval interval : intervals) {
            // Drops intervals whose min equals their max, such as [4,4); the result is a new list
            // on each call.
            if (interval.getLength() > 0) {
                result.add(interval);
            }
        }
        return result;
    }

    /**
     * @return each sequence that has at least one interval, in order of first appearance
     */
    public List<SequenceIndex> getSelectedSequenceIndices() {
        // A LinkedHashSet removes repeats by SequenceIndex equality while keeping the order in
        // which indices are first seen.
        Set<SequenceIndex> indices = new LinkedHashSet<SequenceIndex>();
        for (SelectionInterval interval : intervals) {
            // Expands each interval's run: an interval starting at index 2 and covering 3
            // sequences adds indices 2, 3 and 4, each with the interval's type and kind;
            // zero-length intervals still add their sequences.
            for (int i = interval.getSequencesRange().getMin(); i < interval.getSequencesRange().getMaxExclusive(); i++) {
                indices.add(new SequenceIndex(i, interval.getSequenceIndex().getSequenceType(), interval.getSequenceIndex().getDocumentType()));
            }
        }
        return new ArrayList<SequenceIndex>(indices);
    }

    public boolean isEmpty() {
        // So a selection holding only zero-length intervals is empty, even though
        // getSelectedSequenceIndices lists their sequences.
        return getNonZeroLengthIntervals().isEmpty();
    }

    public Element toXML() {
        Element root = new Element("selection");
        for (SelectionInterval interval : intervals) {
            root.addContent(interval.toXML());
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Replaces the current intervals; if a child fails to parse, the exception propagates with
        // the children before it already added.
        intervals.clear();
        // Only children named interval are read; other children are ignored.
        for (Object o : element.getChildren("interval")) {
            intervals.add(SelectionInterval.fromXML((Element) o));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SequenceSelection && intervals.equals(((SequenceSelection) o).intervals);
    }

    @Override
    public int hashCode() {
        return intervals.hashCode();
    }

    @Override
    public String toString() {
        return intervals.toString();
    }

    /**
     * One sequence, by its index among the selected sequences of its type and kind.
     */
    public static class SequenceIndex {
        private final int sequenceIndex;
        private final SequenceType sequenceType;
        private final SequenceDocumentType documentType;

        public SequenceIndex(int sequenceIndex, SequenceType sequenceType, SequenceDocumentType documentType) {
            this.sequenceIndex = sequenceIndex;
            this.sequenceType = sequenceType;
            this.documentType = documentType;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        public SequenceType getSequenceType() {
            return sequenceType;
        }

        public SequenceDocumentType getDocumentType() {
            return documentType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SequenceIndex)) {
                return false;
            }
            SequenceIndex other = (SequenceIndex) o;
            // The type is compared with Objects.equals, so a null type is allowed; hashCode uses
            // the type's name, or null when there is no type.
            return sequenceIndex == other.sequenceIndex && Objects.equals(sequenceType, other.sequenceType) && documentType == other.documentType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sequenceIndex, sequenceType == null ? null : sequenceType.getName(), documentType);
        }

        @Override
        public String toString() {
            return documentType + " " + sequenceType + " #" + sequenceIndex;
        }
    }

    /**
     * Residues min (inclusive) to max (exclusive), 0-based, on a run of sequences starting at a sequence index.
     */
    public static class SelectionInterval {
        private final SequenceIndex sequenceIndex;
        /**
         * How many consecutive sequence indices the interval spans, starting at sequenceIndex.
         */
        private final int numberOfSequences;
        private final int minResidue;
        private final int maxResidue;

        public SelectionInterval(SequenceIndex sequenceIndex, int minResidue, int maxResidue) {
            this(sequenceIndex, 1, minResidue, maxResidue);
        }

        public SelectionInterval(SequenceIndex sequenceIndex, Interval residues) {
            this(sequenceIndex, residues.getMin(), residues.getMaxExclusive());
        }

        public SelectionInterval(SequenceIndex firstSequence, int numberOfSequences, int minResidue, int maxResidue) {
            // This is the only check: equal ends are allowed and give a zero-length interval.
            if (maxResidue < minResidue) {
                throw new IllegalArgumentException("Interval ends (" + maxResidue + ") before it starts (" + minResidue + ")");
            }
            this.sequenceIndex = firstSequence;
            this.numberOfSequences = numberOfSequences;
            this.minResidue = minResidue;
            this.maxResidue = maxResidue;
        }

        public SequenceIndex getSequenceIndex() {
            return sequenceIndex;
        }

        /**
         * @return the indices of the sequences the interval covers
         */
        public Interval getSequencesRange() {
            // Half-open: a first index of 2 with 3 sequences gives [2,5).
            return new Interval(sequenceIndex.getSequenceIndex(), sequenceIndex.getSequenceIndex() + numberOfSequences);
        }

        public int getMinResidue() {
            return minResidue;
        }

        /**
         * @return the residue after the last one selected
         */
        public int getMaxResidue() {
            return maxResidue;
        }

        public int getLength() {
            // For [4,10) this is 6; it is never negative because the constructor rejects a max
            // below the min.
            return maxResidue - minResidue;
        }

        Element toXML() {
            Element element = new Element("interval");
            element.setAttribute("sequenceIndex", Integer.toString(sequenceIndex.getSequenceIndex()));
            element.setAttribute("sequences", Integer.toString(numberOfSequences));
            // The type attribute is left out when the type is null; any type other than nucleotide
            // is written as aminoAcid.
            if (sequenceIndex.getSequenceType() != null) {
                element.setAttribute("sequenceType", sequenceIndex.getSequenceType() == SequenceType.NUCLEOTIDE ? "nucleotide" : "aminoAcid");
            }
            element.setAttribute("documentType", sequenceIndex.getDocumentType().name());
            element.setAttribute("min", Integer.toString(minResidue));
            element.setAttribute("max", Integer.toString(maxResidue));
            return element;
        }

        static SelectionInterval fromXML(Element element) throws XMLSerializationException {
            try {
                String type = element.getAttributeValue("sequenceType");
                // A missing attribute gives a null type; any value other than nucleotide reads as
                // amino acid, mirroring toXML.
                SequenceType sequenceType = type == null ? null : type.equals("nucleotide") ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                SequenceIndex index = new SequenceIndex(Integer.parseInt(element.getAttributeValue("sequenceIndex")), sequenceType,
                        SequenceDocumentType.valueOf(element.getAttributeValue("documentType")));
                String sequences = element.getAttributeValue("sequences");
                // A missing sequences attribute means a single sequence.
                return new SelectionInterval(index, sequences == null ? 1 : Integer.parseInt(sequences),
                        Integer.parseInt(element.getAttributeValue("min")), Integer.parseInt(element.getAttributeValue("max")));
            } catch (RuntimeException e) {
                throw new XMLSerializationException("Bad sequence selection interval: " + e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectionInterval)) {
                return false;
            }
            SelectionInterval other = (SelectionInterval) o;
            return sequenceIndex.equals(other.sequenceIndex) && numberOfSequences == other.numberOfSequences && minResidue == other.minResidue && maxResidue == other.maxResidue;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sequenceIndex, numberOfSequences, minResidue, maxResidue);
        }

        @Override
        public String toString() {
            // Shows the first sequence index and the residue range, such as [4,10).
            return sequenceIndex + " [" + minResidue + "," + maxResidue + ")";
        }
    }
}
