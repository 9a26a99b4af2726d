/*
 * Maps between the document alphabet and jebl's SequenceType, and collects the sequences held in
 * documents. A plain sequence document stands for itself. An alignment gives its sequences. A
 * sequence list gives its nucleotide sequences followed by its amino acid ones. getSequences and
 * getNumberOfSequences both walk documents through sequencesIn and filter by alphabet, though they
 * treat a null alphabet and unloadable documents differently. The consensus Implementation is only
 * stored here, through setImplementation.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for sequence documents: their alphabet, the sequences inside documents, editable copies. The consensus of
 * an alignment goes through an Implementation that the program installs.
 */
public class SequenceUtilities {

    /** What the program provides to these utilities. */
    public interface Implementation {
        SequenceDocument generateConsensusSequence(SequenceAlignmentDocument alignment, ProgressListener progress) throws DocumentOperationException;
    }

    /**
     * volatile so that an implementation set on one thread is seen by every other thread.
     */
    private static volatile Implementation implementation;

    public static void setImplementation(Implementation implementation) {
        SequenceUtilities.implementation = implementation;
    }

    public static SequenceDocument.Alphabet getAlphabet(SequenceDocument sequence) {
        return sequence.getAlphabet();
    }

    public static SequenceDocument.Alphabet getAlphabet(SequenceType sequenceType) {
        // Any type other than NUCLEOTIDE, including null, maps to PROTEIN.
        return sequenceType == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    public static SequenceType getSequenceType(SequenceDocument sequence) {
        // Any alphabet other than NUCLEOTIDE maps to AMINO_ACID.
        return sequence.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
    }

    /**
     * The kinds of sequence the document holds: one for a sequence or alignment, the kinds present for a sequence
     * list, none for other documents (or one that can't be loaded).
     */
    public static List<SequenceType> getSequenceType(AnnotatedPluginDocument document) {
        // When the document can't be loaded this is null, no instanceof test matches, and the list
        // comes back empty.
        PluginDocument pluginDocument = document.getDocumentOrNull();
        List<SequenceType> types = new ArrayList<SequenceType>();
        if (pluginDocument instanceof SequenceDocument) {
            types.add(getSequenceType((SequenceDocument) pluginDocument));
        } else if (pluginDocument instanceof SequenceAlignmentDocument) {
            types.add(((SequenceAlignmentDocument) pluginDocument).getSequenceType());
        } else if (pluginDocument instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument) pluginDocument;
            // A list holding both kinds gives two entries, NUCLEOTIDE first.
            if (!list.getNucleotideSequences().isEmpty()) {
                types.add(SequenceType.NUCLEOTIDE);
            }
            if (!list.getAminoAcidSequences().isEmpty()) {
                types.add(SequenceType.AMINO_ACID);
            }
        }
        return types;
    }

    /**
     * The sequences of the given alphabet in the documents, in order: sequence documents themselves, and the
     * sequences inside alignments and sequence lists.
     */
    public static List<SequenceDocument> getSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet,
                                                      ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        // At least one subtask, so an empty array still gives a valid split of the progress.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, documents.length));
        for (AnnotatedPluginDocument document : documents) {
            // beginSubtask returns true once the caller has cancelled, which stops the loop before
            // the next document.
            if (progress.beginSubtask()) {
                throw new DocumentOperationException.Canceled();
            }
            // Uses getDocument rather than getDocumentOrNull, unlike getNumberOfSequences.
            for (SequenceDocument sequence : sequencesIn(document.getDocument())) {
                // A null alphabet keeps every sequence.
                if (alphabet == null || sequence.getAlphabet() == alphabet) {
                    sequences.add(sequence);
                }
            }
        }
        // Marks the whole task done, also when no documents were given.
        progress.setComplete();
        return sequences;
    }

    private static List<? extends SequenceDocument> sequencesIn(PluginDocument document) {
        if (document instanceof SequenceDocument) {
            return Collections.singletonList((SequenceDocument) document);
        }
        if (document instanceof SequenceAlignmentDocument) {
            return ((SequenceAlignmentDocument) document).getSequences();
        }
        if (document instanceof SequenceListDocument) {
            // A new list, so adding the amino acid sequences leaves the document's own list
            // unchanged.
            List<SequenceDocument> all = new ArrayList<SequenceDocument>(((SequenceListDocument) document).getNucleotideSequences());
            all.addAll(((SequenceListDocument) document).getAminoAcidSequences());
            return all;
        }
        return Collections.emptyList();
    }

    /** How many sequences of the alphabet the documents hold (documents that can't be loaded count none). */
    public static int getNumberOfSequences(List<AnnotatedPluginDocument> documents, SequenceDocument.Alphabet alphabet) {
        int count = 0;
        for (AnnotatedPluginDocument document : documents) {
            // An unloadable document gives null, which sequencesIn turns into an empty list.
            for (SequenceDocument sequence : sequencesIn(document.getDocumentOrNull())) {
                // Here a null alphabet matches only sequences whose alphabet is null, not every
                // sequence as in getSequences.
                if (sequence.getAlphabet() == alphabet) {
                    count++;
                }
            }
        }
        return count;
    }

    /** An editable sequence document with the same name, description, residues, date and annotations. */
    public static SequenceDocument createSequenceCopyEditable(ImmutableSequence sequence) {
        // The source alphabet picks the class: NUCLEOTIDE gives a DefaultNucleotideSequence, and
        // anything else gives a DefaultAminoAcidSequence.
        DefaultSequenceDocument copy = sequence.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE
                ? new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate())
                : new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        // The list is new, so adding or removing annotations on the copy leaves the source's list
        // alone.
        copy.setAnnotations(new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations()));
        return copy;
    }

    /** The sequence's own annotations followed by those on its annotation tracks. */
    public static List<SequenceAnnotation> getSequenceAndTrackAnnotations(SequenceDocument sequence) {
        // A new list, so adding track annotations doesn't change the list the sequence returned.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        if (sequence instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager manager = ((SequenceTrack.Manager.Provider) sequence).getTrackManager(false);
            // No manager means no tracks, and only the sequence's own annotations are returned.
            if (manager != null) {
                for (SequenceTrack track : manager.getTracks()) {
                    // ProgressListener.EMPTY, so reading the tracks reports no progress and can't
                    // be cancelled.
                    annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
        }
        return annotations;
    }
}
