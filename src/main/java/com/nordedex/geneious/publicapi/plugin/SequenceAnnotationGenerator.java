package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Adds annotations (and tracks, fields, notes) to sequences rather than making new documents. It is run from the
 * Annotate &amp; Predict menu, or as an operation through a wrapper.
 */
public abstract class SequenceAnnotationGenerator {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @param selectionRange the residues the user selected, or null
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return getGeneralOptions();
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return null;
    }

    /**
     * @return one result per sequence of the input (for an alignment: one per aligned sequence, optionally one more for
     * its consensus)
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        throw new DocumentOperationException(getClass().getName() + " does not implement generate");
    }

    /**
     * Runs on several alignments at once; by default each alignment is run on alone.
     * @return one result per alignment, in input order
     */
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(AnnotatedPluginDocument[] alignments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotationGeneratorResultOnAlignment> results = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, alignments.length);
        for (AnnotatedPluginDocument alignment : alignments) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            composite.beginSubtask();
            results.add(new AnnotationGeneratorResultOnAlignment(generate(new AnnotatedPluginDocument[]{alignment}, null, composite, options)));
        }
        return results;
    }

    /**
     * @return whether the results for each alignment depend on the other alignments selected with it
     */
    public boolean resultsDependOnAllInputAlignments() {
        return false;
    }

    /**
     * @return a generator that works on one sequence at a time (for sequence lists), or null when there is none
     */
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options options) throws DocumentOperationException {
        return null;
    }

    /**
     * Works out the result for one sequence.
     */
    public interface SingleSequenceResultGenerator {
        AnnotationGeneratorResult generate(SequenceDocument sequence, SelectionRange selectionRange, ProgressListener progressListener) throws DocumentOperationException;
    }

    /**
     * Residues firstResidue..lastResidue (0-based, inclusive) on sequences firstSequence..lastSequence; a selection in
     * several pieces links to the next piece.
     */
    public static class SelectionRange {
        private final int firstSequenceIndex;
        private final int lastSequenceIndex;
        private final int firstResidue;
        private final int lastResidue;
        private final SelectionRange next;

        public SelectionRange(int firstSequenceIndex, int lastSequenceIndex, int firstResidue, int lastResidue) {
            this(firstSequenceIndex, lastSequenceIndex, firstResidue, lastResidue, null);
        }

        public SelectionRange(int firstSequenceIndex, int lastSequenceIndex, int firstResidue, int lastResidue, SelectionRange next) {
            this.firstSequenceIndex = firstSequenceIndex;
            this.lastSequenceIndex = lastSequenceIndex;
            this.firstResidue = firstResidue;
            this.lastResidue = lastResidue;
            this.next = next;
        }
    }

    /**
     * A change of residues: the residues from start (0-based, inclusive) to end (exclusive) are replaced.
     */
    public static class ResidueAdjustment {
        private final int start;
        private final int end;
        private final String replacement;

        public ResidueAdjustment(int start, int end, String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getReplacement() {
            return replacement;
        }
    }

    /**
     * What to change on one sequence.
     */
    public static class AnnotationGeneratorResult {
        private final List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
        private final List<SequenceAnnotation> annotationsToRemove = new ArrayList<SequenceAnnotation>();
        private final List<SequenceTrack> sequenceTracksToAdd = new ArrayList<SequenceTrack>();
        private final List<DocumentFieldAndValue> documentFieldsToSet = new ArrayList<DocumentFieldAndValue>();
        private final List<DocumentNote> documentNotesToSet = new ArrayList<DocumentNote>();
        private final List<ResidueAdjustment> residueAdjustments = new ArrayList<ResidueAdjustment>();

        public void addAnnotationToAdd(SequenceAnnotation annotation) {
            annotationsToAdd.add(annotation);
        }

        public void addSequenceTrackToAdd(SequenceTrack track) {
            sequenceTracksToAdd.add(track);
        }

        public List<SequenceAnnotation> getAnnotationsToAdd() {
            return annotationsToAdd;
        }

        public List<SequenceAnnotation> getAnnotationsToRemove() {
            return annotationsToRemove;
        }

        public List<SequenceTrack> getSequenceTracksToAdd() {
            return sequenceTracksToAdd;
        }

        public List<DocumentFieldAndValue> getDocumentFieldsToSet() {
            return documentFieldsToSet;
        }

        public List<DocumentNote> getDocumentNotesToSet() {
            return documentNotesToSet;
        }

        public List<ResidueAdjustment> getResidueAdjustments() {
            return residueAdjustments;
        }

        /**
         * @return a copy of the sequence with this result's residue changes made and its annotations removed and added
         */
        public SequenceDocument createNewSequenceWhenAppliedTo(SequenceDocument sequence) {
            StringBuilder residues = new StringBuilder(sequence.getCharSequence());
            List<ResidueAdjustment> adjustments = new ArrayList<ResidueAdjustment>(residueAdjustments);
            // apply from the end so earlier positions stay valid
            Collections.sort(adjustments, (a, b) -> Integer.compare(b.getStart(), a.getStart()));
            for (ResidueAdjustment adjustment : adjustments) {
                residues.replace(adjustment.getStart(), adjustment.getEnd(), adjustment.getReplacement());
            }
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
            annotations.removeAll(annotationsToRemove);
            annotations.addAll(annotationsToAdd);
            return SequenceDocumentCopier.copyWith(sequence, residues.toString(), annotations);
        }
    }

    /**
     * Results for the sequences of one alignment.
     */
    public static class AnnotationGeneratorResultOnAlignment {
        private final List<AnnotationGeneratorResult> results;

        public AnnotationGeneratorResultOnAlignment(List<AnnotationGeneratorResult> results) {
            this.results = results;
        }

        public List<AnnotationGeneratorResult> getResults() {
            return results;
        }
    }

    /**
     * The results for an alignment (or list) of sequenceCount sequences where only the sequence at one index gets
     * changes: every other position holds an empty result.
     */
    public static class AnnotationGeneratorResultsOnSingleSequence extends AbstractList<AnnotationGeneratorResult> {
        private final int sequenceCount;
        private final int index;
        private final AnnotationGeneratorResult result;

        public AnnotationGeneratorResultsOnSingleSequence(int sequenceCount, int index, AnnotationGeneratorResult result) {
            if (index < 0 || index >= sequenceCount) {
                throw new IndexOutOfBoundsException("index " + index + " not within " + sequenceCount + " sequences");
            }
            this.sequenceCount = sequenceCount;
            this.index = index;
            this.result = result;
        }

        public int getResultIndex() {
            return index;
        }

        @Override
        public AnnotationGeneratorResult get(int i) {
            if (i < 0 || i >= sequenceCount) {
                throw new IndexOutOfBoundsException(Integer.toString(i));
            }
            return i == index ? result : new AnnotationGeneratorResult();
        }

        @Override
        public int size() {
            return sequenceCount;
        }
    }
}
