/*
 * Collects every track name already used in a list of alignment documents and renames new
 * annotation-result tracks so their names do not clash with those. The name set is built lazily on
 * the first addDocument or rename call, then grows as documents are added. Each document must wrap
 * a SequenceAlignmentDocument, or the cast in collectTrackNames fails.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ensure sequence track names are unique
 */
public class TrackNameRegistry {
    private List<AnnotatedPluginDocument> documents;
    /**
     * Null until initTrackNames runs, then kept for later calls so the initial document list is
     * scanned once.
     */
    Set<String> trackNames = null;

    public TrackNameRegistry(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    private void initTrackNames() throws DocumentOperationException {
        if (trackNames == null) {
            trackNames = new HashSet<String>();
            for (AnnotatedPluginDocument document : documents) {
                collectTrackNames(document);
            }
        }
    }

    private void collectTrackNames(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Alignment-level tracks are always read; whether per-sequence tracks are read depends on
        // the alignment size below.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
        addTracksFrom(SequenceTrack.getTrackManager(alignment));
        final int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
        // The per-sequence scan is limited: with 9,999 sequences all are scanned, but at 10,000 or
        // more only the contig reference sequence is read, and none when that index is negative.
        if(alignment.getNumberOfSequences() < 10000) {
            List<SequenceDocument> sequences = alignment.getSequences();
            for (SequenceDocument sequence : sequences) {
                addTracksFrom(SequenceTrack.getTrackManager(sequence));
            }
        } else if(contigReferenceSequenceIndex >= 0) {
            addTracksFrom(SequenceTrack.getTrackManager(alignment.getSequence(contigReferenceSequenceIndex)));
        }

    }

    private void addTracksFrom(SequenceTrack.Manager trackManager) {
        // Sequences or alignments without a track manager contribute no names.
        if(trackManager == null) {
           return;
        }
        List<SequenceTrack> tracks = trackManager.getTracks();
        for(SequenceTrack track : tracks) {
            trackNames.add(track.getName());
        }
    }

    public void addDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Initialising first makes sure the set exists. A document already in the constructor list
        // is scanned twice, which the set absorbs.
        initTrackNames();
        collectTrackNames(document);
    }

    private void ensureUniqueTrackName(SequenceTrack track) throws DocumentOperationException {
        initTrackNames();
        // Replaces the track's name with the one getUniqueTrackName returns for the collected
        // names.
        track.setName(SequenceTrack.Manager.getUniqueTrackName(trackNames, track.getName()));
    }


    private void ensureUniqueResultTracks(SequenceAnnotationGenerator.AnnotationGeneratorResult result) throws DocumentOperationException {
        for(SequenceTrack track : result.getSequenceTracksToAdd()) {
            ensureUniqueTrackName(track);
        }
    }

    public void ensureUniqueResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> value) throws
            DocumentOperationException {
        // For single-sequence results only the entry at getResultIndex is processed; for any other
        // list, every result is processed.
        if (value instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence resultsOnSeq = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)value;
            ensureUniqueResultTracks(resultsOnSeq.get(resultsOnSeq.getResultIndex()));

        } else {
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult result: value) {
                ensureUniqueResultTracks(result);
            }
        }

    }
}
