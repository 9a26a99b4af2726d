/*
 * Runs a wrapped external tool as a sequence annotation generator, taking the menu entry, help, id
 * and accepted selections from the plugin data. generate passes exactly one document to
 * WrapperOperation.runWrapper, accepts at most one sequence document back, and gathers its
 * annotations and sequence tracks into a single result. When the plugin works on the selection and
 * the input has a contig reference index, positions are adjusted for gaps in that reference row
 * and the result targets that row. Otherwise a selection-based result targets a new row after the
 * existing sequences, and a non-selection result is returned unwrapped.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.TextUtilities;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class WrapperAnnotationGenerator extends SequenceAnnotationGenerator {
    final WrapperPluginData pluginData;

    public WrapperAnnotationGenerator(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions action =  new GeneiousActionOptions(pluginData.getMenuLabel(), TextUtilities.formatDescription(pluginData.getDescription()));
        action.setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2501);
        action.setProOnly(true);
        return action;
    }

    @Override
    public String getHelp() {
        return pluginData.getDescription();
    }

    @Override
    public String getUniqueId() {
        return pluginData.getFileSafeName();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = pluginData.getSelectionSignatures();
        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Only zero documents (the general-options case) or one document is accepted.
        if(documents.length > 1) {
            throw new IllegalStateException();
        }
        // Rejects a single document that lacks a contig reference index when the plugin works on
        // the selection and its format equals this exporter name.
        if(documents.length > 0 && pluginData.isValidForSelection() && getContigReferenceIndex(documents[0]) < 0 && pluginData.getFormat().equals("GeneiousBamExporter")) {
            throw new DocumentOperationException("'" + pluginData.getName() + "'' only works on a contig with a reference sequence (created from mapping rather than de novo assembly)");
        }
        return pluginData.getOptionsForDocuments(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // An empty array skips both checks above; getOptions never reads the null range.
        return getOptions(new AnnotatedPluginDocument[0], null);
    }

    private static int getContigReferenceIndex(AnnotatedPluginDocument doc) {
        Object indexValue = doc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        // Returns -1 when the field is absent or not an Integer, so callers use >= 0 to mean a
        // contig with a reference.
        return indexValue instanceof Integer ? (Integer)indexValue : -1;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        if(annotatedDocuments.length != 1) {
            throw new IllegalStateException();
        }

        AnnotatedPluginDocument documentBeingAnnotated = annotatedDocuments[0];

        // Read from the input document before the wrapper runs; both values decide gap adjustment,
        // track naming and the shape of the result.
        int indexOfSelectedContig = getContigReferenceIndex(documentBeingAnnotated);
        boolean validForSelection = pluginData.isValidForSelection();

        // Zero outputs is not an error: the result then carries no annotations or tracks.
        List<AnnotatedPluginDocument> outputs = WrapperOperation.runWrapper(pluginData, annotatedDocuments, options, progressListener);
        AnnotationGeneratorResult toReturn = new AnnotationGeneratorResult();
        if(outputs.size() > 1) { // Error
            throw new DocumentOperationException(pluginData.getName() + " produced " + outputs.size() + " documents");
        }
        if(outputs.size() == 1) {
            PluginDocument pluginDoc = outputs.get(0).getDocument();
            if(!(pluginDoc instanceof SequenceDocument)) {
                throw new DocumentOperationException(pluginData.getName() + " produced a " + pluginDoc.getClass() + " document, but expected a SequenceDocument");
            }
            SequenceDocument outputDoc = (SequenceDocument)pluginDoc;
            SequenceGapInformation gapInfo = null;
            if(validForSelection && indexOfSelectedContig >= 0) { // Gotta adjust annotations because the reference sequence in the contigs has gaps in it
                // The input is cast to an alignment because it has a reference index, and the gap
                // information comes from the reference row at that index.
                SequenceGapInformation contigsReference = SequenceGapInformation.forSequenceDocument(((SequenceAlignmentDocument)documentBeingAnnotated.getDocument()).getSequence(indexOfSelectedContig));
                gapInfo = contigsReference;
            }

            // Annotations on the output are adjusted for the gaps in the contig's reference; the
            // tracks below get the same adjustment so both line up.
            List<SequenceAnnotation> outputAnnotations = outputDoc.getSequenceAnnotations();
            if(gapInfo != null) {
                outputAnnotations = gapInfo.adjustAnnotationsForGapInsertion(outputAnnotations);
            }
            for (SequenceAnnotation annotation : outputAnnotations) {
                toReturn.addAnnotationToAdd(annotation);
            }
            final SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(outputDoc);
            if(trackManager != null) {
                List<SequenceTrack> tracks = trackManager.getTracks();
                for (SequenceTrack track : tracks) {
                    if(gapInfo != null) {
                        track.setAnnotations(gapInfo.adjustAnnotationsForGapInsertion(track.getSequenceAnnotations(ProgressListener.EMPTY)));
                    }
                    // Tracks are renamed only for a contig selection whose first declared output
                    // format contains ".vcf" and when exactly one track came back.
                    if(validForSelection && indexOfSelectedContig >= 0 && pluginData.getOutputs().get(0).format.contains(".vcf") && tracks.size() == 1) {
                        String trackName = pluginData.getName();
                        // Keeps the name up to the first space, then up to the first underscore:
                        // "Var_call tool" becomes "Var_call", then "Var". A separator at index 0
                        // is left alone because of the > 0 tests.
                        int aPosition = trackName.indexOf(' ');
                        if (aPosition > 0) {
                            trackName = trackName.substring(0, aPosition);
                        }
                        int uPosition = trackName.indexOf('_');
                        if (uPosition > 0) {
                            trackName = trackName.substring(0, uPosition);
                        }
                        track.setName(trackName + SequenceTrack.getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(documentBeingAnnotated, (SequenceAlignmentDocument)documentBeingAnnotated.getDocument()));
                    }
                    toReturn.addSequenceTrackToAdd(track);
                }
            }
        }
        if(validForSelection) { // Annotations are attached directly to the selected contig sequence
            // The document must carry an integer sequence count here for the unboxing to succeed.
            int sequenceCount = (Integer)documentBeingAnnotated.getFieldValue(DocumentField.SEQUENCE_COUNT);
            // A result on an existing contig targets its reference row.
            if(indexOfSelectedContig >= 0) {
                return new AnnotationGeneratorResultsOnSingleSequence(sequenceCount, indexOfSelectedContig, toReturn);
            } else {
                // Without a reference index, the result targets index sequenceCount in a count one
                // larger; with 3 sequences it is row 3 of 4, a new row after the last.
                return new AnnotationGeneratorResultsOnSingleSequence(sequenceCount + 1, sequenceCount, toReturn);
            }
        } else {
            // A plugin that does not work on the selection returns the result alone, unwrapped.
            return Collections.singletonList(toReturn);
        }
    }
}
