/*
 * Wraps a sequence annotation generator in a menu action that runs it over two or more selected
 * alignments and writes the results straight into those documents, with no undo. When the action
 * fires it re-checks the selection and calls runOnDocuments. That method turns combined documents
 * into alignment documents, rejects unsuitable selections, shows a warning and an options dialog,
 * then starts a background thread. On that thread runWithProgress calls generateAndSaveResults,
 * which builds an index range per document with buildInterval and edits annotations with
 * applyResults. The documents and alignments lists are matched by position the whole way through.
 */
package com.nordedex.iseek.application;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.AlignmentCopies;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.operations.OperationManagerListeners;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.utilities.AutoreleasePool;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;

import unnamed.LoggerFactory;

public class AnnotationGeneratorAction {
    private static final Logger logger = LoggerFactory.getLogger();

    public GeneiousAction getAction() {
        return action;
    }

    /**
     * The wrapped generator supplies the action's name and options, its selection signatures, the
     * run options, and the results themselves.
     */
    private final SequenceAnnotationGenerator generator;
    private final GeneiousAction action;

    public AnnotationGeneratorAction(final SequenceAnnotationGenerator annotationGenerator) {
        generator = annotationGenerator;
        // The action is built from the generator's own action options, and it reads the current
        // selection each time it fires.
        action = new NordedexAction(annotationGenerator.getActionOptions()) {
            @Override
            public void actionDone(ActionEvent e) {
                final List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();
                // The enabled flag can be out of date when the action fires, so the selection is
                // checked again and a mismatch is treated as a programming error.
                if (!canRunOn(selectedDocuments)) {
                    throw new IllegalStateException("generator " + annotationGenerator.getUniqueId() + " should not be enabled on documents: " + selectedDocuments.size());
                }
                runOnDocuments(selectedDocuments);
            }
        };

    }

    /**
     * In the code shown, the action's enabled flag is set only here, from the current selection.
     */
    public void refreshEnabledState() {
        List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();
        action.setEnabled(canRunOn(selectedDocuments));
    }

    /**
     * Requires at least two documents, and every one of them must be an alignment class. The whole
     * list is accepted if it matches a selection signature as a group; if not, each document must
     * match on its own. Example: the signatures accept only a single alignment and three
     * alignments are selected; the group check fails, each single check passes, so the result is
     * true.
     */
    private boolean canRunOn(List<AnnotatedPluginDocument> list) {
        if (list.size() < 2) {
            return false;
        }
        for (AnnotatedPluginDocument document : list) {
            Class<? extends PluginDocument> aClass = document.getDocumentClass();
            if (!(SequenceAlignmentDocument.class.isAssignableFrom(aClass))) {
                return false;
            }
        }
        if (matchesSelectionSignature(list)) {
            return true;
        }
        for (AnnotatedPluginDocument document : list) {
            Class<? extends PluginDocument> aClass = document.getDocumentClass();
            if (!(SequenceAlignmentDocument.class.isAssignableFrom(aClass))) {
                return false;
            }
            if(!matchesSelectionSignature(Collections.singletonList(document))) {
                return false;
            }

        }
        return true;
    }

    /**
     * Returns true only when some document reports a positive nucleotide count and some document
     * reports a positive protein count. One document that reports both is enough.
     */
    private static boolean hasMixedAlignmentTypes(List<AnnotatedPluginDocument> documents) {
        boolean hasNucleotide = false;
        boolean hasProtein = false;
        for (AnnotatedPluginDocument document : documents) {

            if(hasPositiveFieldCount(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT)) {
                hasNucleotide = true;
            }
            if(hasPositiveFieldCount(document, DocumentField.PROTEIN_SEQUENCE_COUNT)) {
                hasProtein = true;
            }
        }
        return hasNucleotide && hasProtein;
    }

    /**
     * A missing or non-Integer field value counts as no sequences.
     */
    private static boolean hasPositiveFieldCount(AnnotatedPluginDocument document, DocumentField field) {
        Object fieldValue = document.getFieldValue(field);
        if(fieldValue instanceof Integer) {
            return ((Integer) fieldValue) > 0;
        }
        //might be null
        return false;
    }

    private boolean matchesSelectionSignature(List<AnnotatedPluginDocument> list) {
        return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), list);
    }

    /**
     * The output has the same size and order as the input, and generateAndSaveResults relies on
     * this to pair document i with alignment i. A combined alignment-and-sequence document is
     * replaced by a new annotated document that wraps only its alignment part. Any other alignment
     * document passes through unchanged.
     */
    private List<AnnotatedPluginDocument> toAlignmentDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> alignmentDocuments = new ArrayList<AnnotatedPluginDocument>(documents.size());
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> aClass = document.getDocumentClass();
            if(!SequenceAlignmentDocument.class.isAssignableFrom(aClass)) {
                throw new DocumentOperationException(generator.getActionOptions().getName() + " can't be run on these documents without the sequence viewer showing");
            }
            if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(aClass)) {
                AnnotatedPluginDocument alignmentDocument = DocumentUtilities.createAnnotatedPluginDocument(((CombinedAlignmentAndSequenceDocument)document.getDocument()).getAlignmentDocument());
                alignmentDocuments.add(alignmentDocument);
            }
            else {
                alignmentDocuments.add(document);
            }
        }
        return alignmentDocuments;
    }


    /**
     * Any failed check, or a Cancel in either dialog, returns before anything is changed. Only
     * after every check passes is the work handed to a new background thread.
     */
    void runOnDocuments(final List<AnnotatedPluginDocument> documents) {
        final List<AnnotatedPluginDocument> alignments;
        try {
            alignments= toAlignmentDocuments(documents);
        } catch (DocumentOperationException e) {
            ErrorLogger.logError(e, true);
            return;
        }

        // Checked on the converted alignments, so the counts come from the alignment parts of
        // combined documents.
        if(hasMixedAlignmentTypes(alignments)) {
            Dialogs.showMessageDialog("This operation cannot be run on a mixture of protein and nucleotide alignments.");
            return;
        }
        // Remembered for later. If the group matches, the options are built from all alignments
        // and the results are generated for all of them in one call. Otherwise the options come
        // from the first alignment only and each document is generated on its own.
        final boolean matchesSignature = matchesSelectionSignature(alignments);
        if(!matchesSignature) {
            for (AnnotatedPluginDocument alignment : alignments) {
                if(!matchesSelectionSignature(Collections.singletonList(alignment))) {
                    Dialogs.showMessageDialog(generator.getActionOptions().getName() + " can't be run on these documents");
                    return;
                }
            }
        }

        String what = "documents";
        if(allAlignments(documents)) {
            what = "alignments";
        }

        final String title = "Changes can't be undone";
        String message = "<html><b>" + title + "</b><br><br>When running this operation on 2 or more " + what + ", the results will " +
                "be saved directly to the documents and can't be undone.<br><br>";
        final boolean resultsDependOnAllInputAlignments = generator.resultsDependOnAllInputAlignments();

        if (resultsDependOnAllInputAlignments) {
            message += "For '" + generator.getActionOptions().getName() + "', all selected documents are taken into consideration simultaneously so that the results " +
                    "saved on each document will depend on properties of the other selected documents.";
        }
        else {
            message +=  "For '" + generator.getActionOptions().getName() + "', results are produced for each document independently. " + "" +
                    "(The contents of one document will have no effect on the results produced on other documents.)";
            message += "<br><br>To show an undo-able view of the results, try running this on one document at a time.";
        }
        message += "</html>";

        String continueOption = "Continue";
        String cancelOption = "Cancel";
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{continueOption, cancelOption},
                title, null, Dialogs.DialogIcon.INFORMATION);
        // The confirmation is skipped under tests so that no dialog blocks the run.
        if(!TestGeneious.isRunningTest()) {
            // The suffix 2 gives the message about results that depend on all inputs its own
            // "don't show again" setting, separate from the independent-results message.
            String hideWarningKey = "runAnnotationGeneratorOnLotsOfAlignments" + (resultsDependOnAllInputAlignments ? "2" : "");
            if(cancelOption.equals(Dialogs.showDialogWithDontShowAgain(
                    dialogOptions, message, hideWarningKey, "Don't show again"))) {
                return;
            }
        }

        final Options runOptions;
        try {
            // The options are computed inside an operation that reports errors as
            // DocumentOperationException. A null result means the generator has no options, and
            // the options dialog is skipped.
            runOptions = new OperationManagerListeners.ResultOperation<Options>() {
                @Override
                protected Options compute() throws DocumentOperationException {
                    if(matchesSignature) {
                        return generator.getOptions(alignments.toArray(new AnnotatedPluginDocument[alignments.size()]), null);
                    }
                    else {
                        return generator.getOptions(new AnnotatedPluginDocument[]{alignments.get(0)}, null);
                    }
                }
            }.getResult();
        } catch (DocumentOperationException e) {
            ErrorLogger.logError(e, true);
            return;
        }

        if (runOptions != null) {
            boolean ok = Dialogs.showOptionsDialog(runOptions, generator.getActionOptions().getName(), true);
            if (!ok) {
                return;
            }
        }

        final String name = generator.getActionOptions().getName();
        final ProgressFrame progressFrame = new ProgressFrame(name, name);
        // The selection is cleared before the run and, once the run finishes, restored from the
        // original documents' URNs.
        DocumentUtilities.unselectDocuments();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runWithProgress(alignments, documents, runOptions, progressFrame, matchesSignature);
                List<URN> documentUrns = new java.util.ArrayList<URN>();
                for (AnnotatedPluginDocument document : documents) {
                    documentUrns.add(document.getURN());
                }
                DocumentUtilities.selectDocuments(documentUrns);
            }
        };
        // Runs off the calling thread, and the thread is named after the generator.
        Thread thread = new Thread(runnable, ".annotationGenerator." + generator.getActionOptions().getName());
        thread.start();
    }

    /**
     * Return true iff all documents are alignments
     */
    private static boolean allAlignments(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            if (!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A failure is logged only if the user did not cancel. The finally block marks the progress
     * frame complete on success, on failure and on cancel.
     */
    private  void runWithProgress(final List<AnnotatedPluginDocument> alignments, final List<AnnotatedPluginDocument> documents, final Options options, final ProgressFrame progressFrame, final boolean onAlignments) {
        try {
            new OperationManagerListeners.Operation() {
                @Override
                protected void run() throws DocumentOperationException {

                    // Passing false for applyToOriginal means the user is asked about referenced
                    // originals the first time one is met.
                    final int appliedCount = generateAndSaveResults(alignments, documents, options, onAlignments, progressFrame, false);
                    Dialogs.showMessageDialog(String.format("Found and saved results on %,d of %,d documents", appliedCount, documents.size()), generator.getActionOptions().getName());

                }
            }.execute();
        } catch (DocumentOperationException e1) {
            if (!progressFrame.isCanceled()) {
                ErrorLogger.logError(e1, true);
            }
            return;
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * @param onAlignments if true the results are first generated on all alignments at once
     * @return number of documents the results were found and saved on
     */
    int generateAndSaveResults(List<AnnotatedPluginDocument> alignments, List<AnnotatedPluginDocument> documents, Options options, boolean onAlignments, ProgressListener progressListener, boolean applyToOriginal) throws DocumentOperationException {
        // Returns how many documents were actually changed and saved. A cancel or a failure
        // partway through leaves the earlier documents already saved. The autorelease pool wraps
        // the whole run and is drained in finally.
        int appliedCount = 0;
        Proxy pool = null;
        try {
            pool = AutoreleasePool.create();
            logger.info("annotationGeneratorRunUniqueId=" + generator.getUniqueId());
            List<AnnotationGeneratorResultOnAlignment> resultsOnAlignment = null;
            // Starts with all the documents. In group mode it keeps growing as each document is
            // added; in per-document mode it is replaced for each document.
            TrackNameRegistry trackNameRegistry = new TrackNameRegistry(documents);

            // In group mode the progress is split in two: the first half is the single
            // generateOnAlignments call, and the second half is the loop over documents.
            if(onAlignments) {
                CompositeProgressListener subprogress = new CompositeProgressListener(progressListener, 2);
                resultsOnAlignment = generator.generateOnAlignments(alignments.toArray(new AnnotatedPluginDocument[alignments.size()]), subprogress, options);
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if(resultsOnAlignment == null) {
                    throw new RuntimeException("generator " + generator.getUniqueId() + " returned null from generateOnAlignments");
                }
                subprogress.beginNextSubtask();
                progressListener = subprogress;
            }

            // Each document gets three subtasks: generating or loading, applying, and saving.
            // Example: four documents give twelve subtasks.
            CompositeProgressListener subprogress = new CompositeProgressListener(progressListener, documents.size() * 3);
            // These two flags are shared by every document, so the user is asked about originals
            // at most once per run. If applyToOriginal is true, the prompt is skipped and changes
            // go to the originals.
            AtomicBoolean promptedForOriginals = new AtomicBoolean(applyToOriginal);
            AtomicBoolean applyToOriginals = new AtomicBoolean(applyToOriginal);

            for (int i = 0; i < documents.size(); i++) {
                if(subprogress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                subprogress.beginSubtask(String.format("Document %,d of %,d. " + (onAlignments ? "Loading" : "Generating Results"),
                        i+1, documents.size()));

                final AnnotatedPluginDocument document = documents.get(i);
                final AnnotatedPluginDocument alignment = alignments.get(i);

                // The results are generated from the converted alignment, but they are applied to
                // the original document's alignment content.
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)document.getDocument();
                int numberOfSequences = alignmentDocument.getNumberOfSequences();
                List<AnnotationGeneratorResult> results;
                if(onAlignments) {
                    // In group mode, result list i belongs to document i, which depends on the
                    // generator returning one entry per alignment in the same order.
                    results = resultsOnAlignment.get(i).getResults();
                }
                else {
                    results = generator.generate(new AnnotatedPluginDocument[]{alignment}, null, subprogress, options);
                }
                if(subprogress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                if(!onAlignments) {
                    trackNameRegistry = new TrackNameRegistry(Collections.singletonList(document));
                }
                else {
                    trackNameRegistry.addDocument(document);
                }
                trackNameRegistry.ensureUniqueResults(results);

                // The interval gives the indices to apply: -1 means the consensus, and 0 and up
                // are sequence rows.
                Interval indices = buildInterval(generator.getUniqueId(), results, numberOfSequences);

                subprogress.beginSubtask(String.format("Document %,d of %,d. Applying Results", i+1, documents.size()));
                boolean cloned = false;
                //the document can't take the annotations directly, so the results are applied to a copy
                if (indices.getMin() == -1 && !alignmentDocument.canSetAnnotationsOnConsensus()) {
                    cloned = true;
                }
                if (indices.getMaxExclusive() > 0 && !alignmentDocument.canSetAnnotations()) {
                    cloned = true;
                }
                if (cloned) {
                    alignmentDocument = AlignmentCopies.copyAlignment(alignmentDocument);
                }

                boolean documentChanged = applyResults(alignmentDocument, numberOfSequences, results, indices, promptedForOriginals, applyToOriginals);
                if(subprogress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                subprogress.beginSubtask(String.format("Document %,d of %,d. Saving Results", i+1, documents.size()));
                // Only changed documents are counted. A copy is added as a new generated document,
                // while an in-place edit saves the original document.
                if(documentChanged) {
                    appliedCount++;
                    if(cloned) {
                        //save the copy as a new document
                        DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument, subprogress)), false, Collections.emptyList());
                    }
                    else {
                        document.saveDocument();
                    }
                }
            }
        }
        finally {
            AutoreleasePool.drain(pool);
        }

        return appliedCount;
    }

    /**
     * @param applyToOriginals if the user wants to apply the changes to the original document when the alignment references an original.
     * If promptedForOriginals is false and alignmentDocument references the original documents, the user will be prompted and promptedForOriginals set to true, setting this to the user's choice.
     * @return true iff the document was changed
     */
    private boolean applyResults(SequenceAlignmentDocument alignmentDocument, int numberOfSequences, List<AnnotationGeneratorResult> results, Interval indices, AtomicBoolean promptedForOriginals, AtomicBoolean applyToOriginals) throws DocumentOperationException {
        boolean documentChanged = false;
        for (Integer index : indices) {
            // The consensus result is stored after the sequence results. Example: with 3 sequences
            // and 4 results, index -1 reads results.get(3).
            int annotatableIndex = index == -1 ? numberOfSequences : index;
            AnnotationGeneratorResult result = results.get(annotatableIndex);

            List<SequenceTrack> sequenceTracks = result.getSequenceTracksToAdd();
            if (!result.getResidueAdjustments().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify residues is not supported");
            }
            if (!result.getDocumentNotesToSet().isEmpty() || !result.getDocumentFieldsToSet().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify notes or fields is not supported");
            }

            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            // A result with nothing to add, remove or track is skipped and doesn't mark the
            // document as changed.
            if (annotationsToAdd.isEmpty() && sequenceTracks.isEmpty() && result.getAnnotationsToRemove().isEmpty()) {
                continue;
            }
            documentChanged = true;

            if (index == -1) {
                // The new consensus annotations are the existing ones, minus the removals, plus
                // the additions and any annotations converted from tracks.
                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(alignmentDocument.getAnnotationsOnConsensus());
                newAnnotations.removeAll(result.getAnnotationsToRemove());
                newAnnotations.addAll(addTracksAndAnnotations(sequenceTracks, annotationsToAdd, alignmentDocument));
                alignmentDocument.setAnnotationsOnConsensus(newAnnotations);
            }
            else {
                //need to prompt on first sequence
                if(!promptedForOriginals.get() && alignmentDocument.getReferencedDocument(index) != null) {
                    promptedForOriginals.set(true);
                    applyToOriginals.set(askApplyToOriginals());
                }

                // If the user declines, this row's link to its original is removed before it is
                // edited, and the link is not restored.
                if(alignmentDocument.getReferencedDocument(index) != null && !applyToOriginals.get()) {
                    alignmentDocument.setReferencedDocument(index, null);
                }

                SequenceDocument sequence = alignmentDocument.getSequence(index);
                List<SequenceAnnotation> additionalAnnotations = addTracksAndAnnotations(sequenceTracks, annotationsToAdd, sequence);
                // Skipped when the tracks went to a track manager and there is nothing else to add
                // or remove. The document is still counted as changed.
                if(additionalAnnotations.isEmpty() && result.getAnnotationsToRemove().isEmpty()) continue;

                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
                newAnnotations.removeAll(result.getAnnotationsToRemove());
                newAnnotations.addAll(additionalAnnotations);

                // If annotations can't be set directly, the sequence is rewritten with the same
                // residues and its nucleotide graph, if it has one.
                if (alignmentDocument.canSetAnnotations()) {
                    alignmentDocument.setAnnotations(index, newAnnotations, applyToOriginals.get());
                }
                else {
                    alignmentDocument.updateSequence(index, sequence.getCharSequence(), newAnnotations, sequence instanceof NucleotideGraph ? (NucleotideGraph)sequence : null, applyToOriginals.get());
                }
            }
        }
        return documentChanged;
    }

    /**
     * If the target has a track manager, copies of the tracks are added to it and annotationsToAdd
     * is returned unchanged. Otherwise each track's annotations are added to a new list, so the
     * caller's list is left as it was.
     */
    private List<SequenceAnnotation> addTracksAndAnnotations(List<SequenceTrack> sequenceTracks, List<SequenceAnnotation> annotationsToAdd, PluginDocument sequence) {
        if(!sequenceTracks.isEmpty() ) {
            if (sequence instanceof SequenceTrack.Manager.Provider) {
                SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)sequence).getTrackManager(false);
                for (SequenceTrack sequenceTrack : sequenceTracks) {
                    trackManager.addTrack(sequenceTrack.createCopy());
                }
            }
            else {
                annotationsToAdd = new ArrayList<SequenceAnnotation>(annotationsToAdd);
                for (SequenceTrack sequenceTrack : sequenceTracks) {
                    annotationsToAdd.addAll(sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
        }
        return annotationsToAdd;
    }

    /**
     * Prompt the user to ask if they would like to apply the changes to the original reference documents.
     *
     * @return true if the user would like to apply the changes to the original reference documents.
     */
    public boolean askApplyToOriginals() throws DocumentOperationException.Canceled {
        String message = "Do you wish to also apply changes to referenced sequences?\n\n" +
                "If you choose no, the alignments will permanently discard references to the original sequences " +
                "and you will no longer be able to apply changes to the referenced sequences.";
        Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

        Object option = Dialogs.showDialogWithRememberMyPreference(
                new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Apply Changes to Originals?", parent, Dialogs.DialogIcon.INFORMATION),
                message,
                "applyChangesToOriginalSequencesBulk",
                "Remember My Preference"
        );
        if(option.equals(Dialogs.CANCEL)) {
            throw new DocumentOperationException.Canceled();
        }
        if(option.equals(Dialogs.NO)) {
            return false;
        }
        return true;
    }

    /**
     * The results must have one entry per sequence, or one extra entry for the consensus; any
     * other size throws. Example: 3 sequences and 4 results give the interval [-1,3), which covers
     * -1, 0, 1 and 2.
     */
    private static Interval buildInterval(String generatorId, List<AnnotationGeneratorResult> results, int numberOfSequences) {
        int min = 0, max = numberOfSequences - 1;
        if (results.size() != numberOfSequences) {
            if (results.size() == numberOfSequences + 1) {
                min = -1;
            }
            else {
                throw new IllegalArgumentException("annotation generator " + generatorId + " results size=" + results.size() + " but expected=" + numberOfSequences);
            }
        }

        //If there is only a single result due to a single-sequence selection, convert it to the correct interval.
        if(results instanceof AnnotationGeneratorResultsOnSingleSequence) {
            int resultIndex = ((AnnotationGeneratorResultsOnSingleSequence) results).getResultIndex();
            if(resultIndex == numberOfSequences) {
                resultIndex = -1;   //store consensus results
            }
            min = max = resultIndex;
        }

        return new Interval(min, max + 1);
    }
}
