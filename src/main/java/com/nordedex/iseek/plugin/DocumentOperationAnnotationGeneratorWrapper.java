/*
 * Adapts a sequence annotation generator so it runs as a document operation. Menu options, help
 * and general options come from the generator. Before options are built or a run starts, the
 * selected documents are duplicated and converted into default sequence, default alignment or
 * single-alphabet list forms until the generator's selection signatures accept them. A run then
 * picks one of several paths: alignments together or one at a time, all documents in one call, one
 * document or one sequence at a time, or a single-sequence generator. The results are written back
 * into the duplicated documents, which are saved and returned.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.GeneiousDocumentConverter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.iseek.application.TrackNameRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A document operation which runs an annotation generator
 */
public class DocumentOperationAnnotationGeneratorWrapper extends DocumentOperation {

    /**
     * The wrapped generator. Every option, signature check and generate call in this class goes
     * through it, and it is only set by the constructor.
     */
    private SequenceAnnotationGenerator generator;

    public DocumentOperationAnnotationGeneratorWrapper(SequenceAnnotationGenerator generator) {
        this.generator = generator;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Builds new options from the generator's options instead of returning them as they are. A
        // null from the generator fails here with a message that names the generator's id.
        GeneiousActionOptions actionOptions = generator.getActionOptions();
        if(actionOptions == null) {
            throw new NullPointerException("SequenceAnnotationGenerator.getActionOptions cannot return null for generator " + generator.getUniqueId());
        }
        // Only the name, description, icons and workflow availability are carried over. No other
        // setting of the generator's options reaches the returned object.
        GeneiousActionOptions actionOptions1 = new GeneiousActionOptions(actionOptions.getName(), actionOptions.getDescription(), actionOptions.getIcons()).setAvailableToWorkflows(actionOptions.isAvailableToWorkflows());
        GeneiousActionOptions parentOptions = actionOptions.getParentOptions();
        if(parentOptions != null) {
            // The parent is rebuilt from its name alone, with a fixed description, and the copied
            // options become its only submenu item.
            actionOptions1 = GeneiousActionOptions.createSubmenuActionOptions(new GeneiousActionOptions(parentOptions.getName(), "this is for workflows only"), actionOptions1);
        }
        return actionOptions1;
    }

    @Override
    public String getHelp() {
        return generator.getHelp();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any type. The real filtering happens later, when
        // prepareDocuments and resolveOptions throw if no conversion gives documents the generator
        // accepts.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... pluginDocuments) throws DocumentOperationException {
        // Both getOptions overloads lead to resolveOptions. This one keeps the caller's residue
        // selection.
        return resolveOptions(selection, pluginDocuments);
    }

    public Options getOptions(AnnotatedPluginDocument... pluginDocuments) throws DocumentOperationException {
        // With no selection, the generator gets a null SelectionRange, which stands for the whole
        // documents.
        return resolveOptions(null, pluginDocuments);
    }

    /**
     * Tries three cases in order, and the first match wins. First, all prepared documents together
     * match the generator's signatures. Second, one signature accepts each document on its own,
     * and options are built from the first document only. Third, isMixedAlphabet is true, and the
     * first document, or the first sequence of a first list, is tried. If none of these match, an
     * exception is thrown.
     */
    private Options resolveOptions(SequenceSelection selection, AnnotatedPluginDocument... pluginDocuments) throws DocumentOperationException {
        SequenceAnnotationGenerator.SelectionRange selectionRange = toSelectionRange(selection);
        AnnotatedPluginDocument[] docs = prepareDocuments(pluginDocuments);
        // The generator's signatures are read again at each step instead of being held in a local
        // variable.
        if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs))) {
            return generator.getOptions(docs, selectionRange);
        }

        if(anySignatureMatchesAll(generator.getSelectionSignatures(), docs)) {
            // Example: a generator whose signature accepts exactly one nucleotide sequence, and
            // three sequences are selected. The set of three fails the first test, but each
            // sequence passes alone, so the options built for docs[0] stand for all three.
            return generator.getOptions(new AnnotatedPluginDocument[] { docs[0] }, selectionRange);
        }

        if(isMixedAlphabet(docs)) {
            // isMixedAlphabet returns true only when every document is a nucleotide sequence, a
            // protein sequence or a sequence list, so the cast in the else branch holds.
            PluginDocument doc = docs[0].getDocument();
            if(doc instanceof SequenceDocument) {
                if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs[0]))) {
                    return generator.getOptions(new AnnotatedPluginDocument[] { docs[0] }, selectionRange);
                }
            }
            else {
                SequenceListDocument seqDoc = (SequenceListDocument)doc;
                // A temporary document wraps the list's first nucleotide sequence, or its first
                // protein sequence if it has no nucleotides. A list with neither makes get(0)
                // throw.
                AnnotatedPluginDocument seqAnnotDoc = DocumentUtilities.createAnnotatedPluginDocument(
                        (seqDoc.getNucleotideSequences().size() > 0 ? (SequenceDocument)seqDoc.getNucleotideSequences().get(0) : (SequenceDocument)seqDoc.getAminoAcidSequences().get(0)));
                if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(seqAnnotDoc))) {
                    return generator.getOptions(new AnnotatedPluginDocument[] { seqAnnotDoc }, selectionRange);
                }
            }
        }
        // Reached when no case matched. This includes the third case when even the first document
        // or sequence is rejected.
        throw createUnsupportedDocumentsException();
    }

    /**
     * Map from {@link SequenceSelection} to {@link com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange}
     * Supports multiple selections
     *
     * @param s null, or a SequenceSelection indicating which intervals in which sequences are selected
     * @return a new SelectionRange, possibly linked to other mappings if the selection is not contiguous, or null if the input selection is null or empty
     */
    static SequenceAnnotationGenerator.SelectionRange toSelectionRange(@Nullable SequenceSelection s) {
        if(s == null) {
            return null;
        }
        SequenceAnnotationGenerator.SelectionRange selectionRange = null;
        // Only non-zero-length intervals are mapped. A selection with none of them gives null, the
        // same as no selection.
        List<SequenceSelection.SelectionInterval> intervals = s.getNonZeroLengthIntervals();
        // Walks the intervals backwards, so each new range links to the one built before it.
        // Example: intervals A, B, C build C, then B linked to C, then A linked to B. The returned
        // head is A, and the chain keeps the original order A, B, C.
        for (int i=intervals.size()-1; i>=0; i--) {
            SequenceSelection.SelectionInterval interval = intervals.get(i);
            Interval seqInterval = interval.getSequencesRange();
            int firstSeqIndex = seqInterval.getMin();
            int lastSeqIndex = seqInterval.getMaxInclusive();
            int selectionMin = interval.getMinResidue();
            // The maximum residue is lowered by one to give the inclusive end that SelectionRange
            // takes. Example: minimum 10 and maximum 20 become the range 10 to 19.
            int selectionMax = interval.getMaxResidue()-1;
            if (selectionRange == null) {
                selectionRange = new SequenceAnnotationGenerator.SelectionRange(firstSeqIndex, lastSeqIndex, selectionMin, selectionMax);
                continue;
            }
            selectionRange = new SequenceAnnotationGenerator.SelectionRange(firstSeqIndex, lastSeqIndex, selectionMin, selectionMax, selectionRange);
        }
        return selectionRange;
    }

    /**
     * Returns true when at least one signature accepts every document tested alone. An empty
     * signature array gives false. An empty document array gives true as soon as any signature
     * exists.
     */
    private static boolean anySignatureMatchesAll(DocumentSelectionSignature[] generator, AnnotatedPluginDocument[] docs) {
        for (DocumentSelectionSignature sig : generator) {
            boolean ok = true;
            for (AnnotatedPluginDocument doc : docs) {
                // A mismatch only clears the flag. The loop goes on, but the result is the same as
                // stopping at the first mismatch.
                if(!sig.matches(Arrays.asList(doc))) {
                    ok = false;
                }
            }
            if(ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return false if any document is not a sequence or sequence list, or if the documents hold both nucleotide and protein sequences
     */
    private static boolean isMixedAlphabet(AnnotatedPluginDocument[] docs) {
        int numNuc = 0;
        int numAmino = 0;
        for (AnnotatedPluginDocument doc : docs) {
            if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                numNuc++;
            }
            else if(AminoAcidSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                numAmino++;
            }
            else if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                // List documents are counted from their stored sequence-count fields, not by
                // loading their contents. A missing or non-Integer value adds nothing.
                Object o = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                if(o instanceof Integer) {
                    numNuc += (Integer) o;
                }
                o = doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                if(o instanceof Integer) {
                    numAmino += (Integer) o;
                }
            }
            else {
                return false;
            }
        }
        // True when at most one alphabet is present. Example: two nucleotide sequences plus a list
        // whose protein count is 0 gives true, while one nucleotide and one protein sequence gives
        // false. An empty array also gives true.
        return numNuc == 0 || numAmino == 0;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return generator.getGeneralOptions();
    }

    @Override
    public String getUniqueId() {
        // The prefix gives the operation an id distinct from the generator's own id.
        return "Operation_" + generator.getUniqueId();
    }

    /**
     * Runs the operation, restricting the generator to the given sequence selection
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options optionsAndSelection, SequenceSelection sequenceSelection) throws DocumentOperationException {
        return runOperation(annotatedDocuments, progressListener, optionsAndSelection, sequenceSelection);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // A null selection is turned into a null SelectionRange, so the generator works on whole
        // documents.
        return runOperation(documents, progressListener, options, null);
    }

    List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, @Nullable SequenceSelection sequenceSelection) throws DocumentOperationException {
        // The selection is converted once, and the same range is used on every non-alignment path
        // and on the per-alignment path. The combined alignment path does not pass it.
        SequenceAnnotationGenerator.SelectionRange selectionRange = toSelectionRange(sequenceSelection);
        AnnotatedPluginDocument[] docs = prepareDocuments(documents);
        // The alignment branch is taken only when every prepared document is an alignment. A mix
        // of alignments and sequences goes down the sequence branch.
        boolean alignmentsOnly = true;
        for (AnnotatedPluginDocument doc : docs) {
            if (!SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                alignmentsOnly = false;
            }
        }
        
        if(alignmentsOnly) {
            // Alignments are sent together only when there is more than one and the set matches
            // the generator's signatures as a whole. A single alignment always takes the
            // per-alignment loop.
            boolean runOnAllTogether = docs.length != 1 && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs));
            if (runOnAllTogether){
                // Weights of 9 and 1 give 90% of the progress to generating and 10% to applying
                // and saving the results.
                CompositeProgressListener composite = new CompositeProgressListener(progressListener, 9, 1);
                List<SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment> results = generator.generateOnAlignments(docs, composite, options);
                if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();

                // Results are matched to alignments by position, so the generator must return
                // exactly one result per alignment, in document order.
                if (results.size() != docs.length) {
                    throw new IllegalStateException("Operation " + generator.getUniqueId() + " returned " + results.size() + " from generateOnAlignments but expected results for " + (docs.length) + " alignments");
                }

                // The registry is seeded with all alignments, and each alignment is also added
                // before its results go through ensureUniqueResults.
                TrackNameRegistry registry = new TrackNameRegistry(Arrays.asList(docs));

                composite.beginNextSubtask();
                CompositeProgressListener alignmentDocumentProgress = new CompositeProgressListener(composite, results.size());
                
                for (int i = 0; i < results.size(); i++) {
                    alignmentDocumentProgress.beginSubtask();
                    AnnotatedPluginDocument cloneAnnotatedPluginDocument = docs[i];
                    // The cast holds because convertDocuments turns every alignment that isn't
                    // already a DefaultAlignmentDocument into one.
                    DefaultAlignmentDocument cloneDocument = (DefaultAlignmentDocument)cloneAnnotatedPluginDocument.getDocument();
                    SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment resultForAlignment= results.get(i);

                    registry.addDocument(cloneAnnotatedPluginDocument);

                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultsForSeqs = resultForAlignment.getResults();
                    registry.ensureUniqueResults(resultsForSeqs);
                    applyAlignmentResults(resultsForSeqs, cloneDocument, cloneAnnotatedPluginDocument, alignmentDocumentProgress);
                }
            }
            else {
                // Each alignment gets an equal share of the progress, split again 9 to 1 between
                // generating and applying.
                CompositeProgressListener alignmentProgress = new CompositeProgressListener(progressListener, docs.length);

                for (AnnotatedPluginDocument cloneAnnotatedPluginDocument : docs) {
                    alignmentProgress.beginSubtask();
                    CompositeProgressListener progressListenerWithFinishingHoor = new CompositeProgressListener(alignmentProgress, 9, 1);
                    DefaultAlignmentDocument cloneDocument = (DefaultAlignmentDocument)cloneAnnotatedPluginDocument.getDocument();
                    // The generator sees one alignment at a time, together with the selection
                    // range.
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> allResults = generator.generate(new AnnotatedPluginDocument[]{cloneAnnotatedPluginDocument}, selectionRange, progressListenerWithFinishingHoor, options);
                    // Cancellation is checked on the caller's listener, so a cancel from any
                    // nested listener stops the run before the results are applied.
                    if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = allResults;

                    // Here the registry is built from this alignment alone, so uniqueness is only
                    // ensured within each alignment.
                    TrackNameRegistry registry = new TrackNameRegistry(Arrays.asList(cloneAnnotatedPluginDocument));
                    registry.ensureUniqueResults(results);
                    progressListenerWithFinishingHoor.beginNextSubtask();
                    applyAlignmentResults(results, cloneDocument, cloneAnnotatedPluginDocument, progressListenerWithFinishingHoor);
                }
            }
        }
        else {
            // Non-alignment path. Generating gets 90% of the progress, and applying the collected
            // results gets the final 10%.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 9, 1);
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> allResults;
            // When the options give a single-sequence generator, every document goes through it.
            // Its results are written and saved inside the loop, so allResults stays empty and
            // applyResults is skipped later.
            final SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGenerator = generator.getSingleSequenceGenerator(options);
            // One batch call is made only when there is no single-sequence generator and the whole
            // set matches the signatures. Otherwise each document is handled in turn.
            if (singleSequenceGenerator == null && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs))) {
                allResults = generator.generate(docs, selectionRange, compositeProgressListener, options);
            }
            else {
                allResults = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
                // Each document gets an equal share of the progress.
                CompositeProgressListener progressListenerSeqs = new CompositeProgressListener(compositeProgressListener, docs.length);
                for (AnnotatedPluginDocument doc : docs) {
                    progressListenerSeqs.beginSubtask();
                    if (singleSequenceGenerator != null) {
                        // Splits this document's share in two: generating first, then saving.
                        CompositeProgressListener compositeProgressListenerSingleSequence = new CompositeProgressListener(progressListenerSeqs, 2);
                        // Runs the single-sequence generator on each sequence of a list, with no
                        // progress reporting. It returns a new annotated sequence that replaces
                        // the original.
                        final SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                            @Override
                            public SequenceDocument transformSequence(SequenceDocument input) throws DocumentOperationException {
                                SequenceAnnotationGenerator.AnnotationGeneratorResult result = singleSequenceGenerator.generate(input, selectionRange, ProgressListener.EMPTY);
                                return result.createNewSequenceWhenAppliedTo(input);
                            }
                        };
                        PluginDocument doc1 = doc.getDocument();
                        if (doc1 instanceof SequenceListDocument) {
                            DefaultSequenceListDocument cloneDocument = (DefaultSequenceListDocument)doc1;
                            // getAlphabet throws for a list with both alphabets. Lists reaching
                            // here hold one alphabet, because convertDocuments passes each list
                            // through toSingleAlphabetDocument.
                            cloneDocument.replaceContents(cloneDocument.createNewDocumentByTransformingSequences(getAlphabet(cloneDocument), transformer, compositeProgressListenerSingleSequence));
                        }
                        else {
                            // The cast holds because convertDocuments turns non-default sequences
                            // into DefaultSequenceDocument.
                            DefaultSequenceDocument sequence = (DefaultSequenceDocument)doc1;
                            SequenceAnnotationGenerator.AnnotationGeneratorResult result = singleSequenceGenerator.generate(sequence, selectionRange, compositeProgressListenerSingleSequence);
                            applyResultToSequence(doc, sequence, result);
                        }
                        // Checked before saving, so a cancelled run does not save this document.
                        if (compositeProgressListenerSingleSequence.isCanceled()) throw new DocumentOperationException.Canceled();
                        compositeProgressListenerSingleSequence.beginNextSubtask();
                        doc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, compositeProgressListenerSingleSequence);
                    }
                    else if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(doc))) {
                        // Results are appended in document order. applyResults later hands them
                        // out to the documents in that same order.
                        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{doc}, selectionRange, progressListenerSeqs, options);
                        allResults.addAll(results);
                    }
                    else {
                        // A document that fails the signatures on its own is cast as a sequence
                        // list. Each of its sequences runs as a temporary document, nucleotide
                        // sequences first and then protein sequences, with one progress share per
                        // sequence.
                        SequenceListDocument docList = (SequenceListDocument)doc.getDocument();
                        CompositeProgressListener progressListenerIndividualSequence = new CompositeProgressListener(progressListenerSeqs, docList.getNucleotideSequences().size() + docList.getAminoAcidSequences().size());
                        for (NucleotideSequenceDocument s : docList.getNucleotideSequences()) {
                            progressListenerIndividualSequence.beginSubtask();
                            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[] { DocumentUtilities.createAnnotatedPluginDocument(s) }, selectionRange,progressListenerIndividualSequence,options);
                            allResults.addAll(results);
                            if (progressListenerIndividualSequence.isCanceled()) throw new DocumentOperationException.Canceled();
                        }
                        for (AminoAcidSequenceDocument s : docList.getAminoAcidSequences()) {
                            progressListenerIndividualSequence.beginSubtask();
                            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(s)}, selectionRange, progressListenerIndividualSequence, options);
                            allResults.addAll(results);
                            if (progressListenerIndividualSequence.isCanceled()) throw new DocumentOperationException.Canceled();
                        }
                    }
                    if (progressListenerSeqs.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }       
                }
            }
            // A final cancellation check before any collected results are written.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            compositeProgressListener.beginNextSubtask();
            // Only the paths that collect results into allResults need applyResults. The
            // single-sequence path has already written and saved each document.
            if (singleSequenceGenerator == null) {
                applyResults(docs, allResults, compositeProgressListener);
            }
        }
        
        // Returns the duplicated and converted documents, which now hold the results, not the
        // documents passed in.
        return Arrays.asList(docs);
    }

    /**
     * @param documents the documents being sent to the operation
     * @return documents of the appropriate types for this operation
     */
    private AnnotatedPluginDocument[] prepareDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Passing two nulls keeps each combined document's own view and each single-alphabet list
        // as it is. It also turns on the fallback conversion search in convertDocuments.
        return convertDocuments(null,  null, documents);
    }

    /**
     * Duplicates the documents and converts them into default sequence, alignment or single alphabet sequence list documents.
     *
     * @param showSequenceView for combined documents, whether to convert into a sequence (true) or an alignment (false); null uses the document's own view
     * @param showNucleotide for sequence lists holding both alphabets, whether to keep the nucleotide (true) or protein (false) sequences
     * @param documents the documents to convert
     * @return the converted documents
     * @throws DocumentOperationException if no conversion gives documents the generator accepts
     */
    private AnnotatedPluginDocument[] convertDocuments(Boolean showSequenceView, Boolean showNucleotide, AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument d = documents[i];

            // Duplicates each document first, so that conversions and the later edits and saves
            // work on the copy. A failed duplication throws DocumentOperationException.
            d = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(d, false);

            Class<? extends PluginDocument> c = d.getDocumentClass();
            // Combined documents are tested before the alignment and sequence branches, so they
            // are converted only by the view setting.
            if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(d.getDocumentClass())) {
                // convert mixed docs into one sequence or alignment
                boolean sequenceView = ((CombinedAlignmentAndSequenceDocument)d.getDocument()).showSequenceView();
                if(showSequenceView != null) {
                    sequenceView = showSequenceView;
                }
                if(sequenceView) {
                    d = GeneiousDocumentConverter.toDefaultSequence(d);
                }
                else {
                    d = GeneiousDocumentConverter.toDefaultAlignment(d);
                }
            }
            else if(SequenceAlignmentDocument.class.isAssignableFrom(c) && ! DefaultAlignmentDocument.class.isAssignableFrom(c)) {
                d = GeneiousDocumentConverter.toDefaultAlignment(d);
            }
            else if(SequenceDocument.class.isAssignableFrom(c) && ! (DefaultSequenceDocument.class.isAssignableFrom(c))) {
                d = GeneiousDocumentConverter.toDefaultSequence(d);
            }
            else if(SequenceListDocument.class.isAssignableFrom(c)) {
                // Lists are reduced to one alphabet. With a null flag, a default list that already
                // has one alphabet is returned unchanged.
                d = toSingleAlphabetDocument(showNucleotide, d);
            }
            docs[i] = d;
        }
        // done converting documents
        if(showSequenceView == null && showNucleotide == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs))) {
            // see if we need to do any conversions to make the signatures were looking for
            // first try with different amino/nucleo settings
            for(boolean nuc : new boolean[] {true, false}) {
                // Fallback, run only on the top-level call. It tries four settings in order:
                // nucleotide with sequence view, nucleotide with alignment view, protein with
                // sequence view, then protein with alignment view. This first pass accepts a
                // result only if the whole converted set matches the signatures together.
                for(boolean seqView : new boolean[] {true, false}) {
                    // Every attempt duplicates and converts again from the original inputs, so up
                    // to twelve extra conversions can happen. The recursion stops after one level
                    // because both flags are non-null there.
                    AnnotatedPluginDocument[] clonedDocs = convertDocuments(seqView, nuc, documents);
                    if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(clonedDocs))) {
                        return clonedDocs;
                    }
                }
            }
            // Second pass: accepts the first setting under which each converted document matches
            // the signatures alone. runOperation handles this case one document at a time.
            for(boolean nuc : new boolean[] {true, false}) {
                for(boolean seqView : new boolean[] {true, false}) {
                    AnnotatedPluginDocument[] clonedDocs = convertDocuments(seqView, nuc, documents);
                    boolean run = true;
                    for (AnnotatedPluginDocument clonedDoc : clonedDocs) {
                        if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(clonedDoc))) {
                            run = false;
                            break;
                        }
                    }
                    if(run) {
                        return clonedDocs;
                    }
                }
            }

            // now just try with combination of the first
            for(boolean nuc : new boolean[] {true, false}) {
                // Third pass: each list is judged by its first nucleotide sequence, or its first
                // protein sequence if it has no nucleotides. This is the case runOperation handles
                // one sequence at a time. A list with neither makes get(0) throw.
                for(boolean seqView : new boolean[] {true, false}) {
                    AnnotatedPluginDocument[] clonedDocs = convertDocuments(seqView, nuc, documents);
                    boolean run = true;
                    for (AnnotatedPluginDocument clonedDoc : clonedDocs) {
                        if(SequenceListDocument.class.isAssignableFrom(clonedDoc.getDocumentClass())) {
                            SequenceListDocument seqListDoc = (SequenceListDocument)clonedDoc.getDocument();
                            SequenceDocument seqDoc = seqListDoc.getNucleotideSequences().size() > 0 ? seqListDoc.getNucleotideSequences().get(0) : seqListDoc.getAminoAcidSequences().get(0);
                            if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(DocumentUtilities.createAnnotatedPluginDocument(seqDoc)))) {
                                run = false;
                                break;
                            }
                        }
                        else if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(clonedDoc))) {
                            run = false;
                            break;
                        }
                    }
                    if(run) {
                        return clonedDocs;
                    }
                }
            }
            // Reached only when none of the twelve attempts gave acceptable documents.
            throw createUnsupportedDocumentsException();
        }
        // Returned directly on recursive calls, or when the first conversion already matched as a
        // whole set.
        return docs;
    }

    private DocumentOperationException createUnsupportedDocumentsException() {
        // A trailing "..." is dropped so the message reads well. For example, a menu name
        // "Annotate..." gives "Annotate isn't designed to run on the type of documents provided."
        String name = generator.getActionOptions().getName();
        if(name.endsWith("...")) {
            name = name.substring(0, name.length() - 3);
        }
        return new DocumentOperationException(name + " isn't designed to run on the type of documents provided.");
    }

    /**
     * Returns a list of one alphabet. With a null flag, a default list that already has one
     * alphabet is returned unchanged. Otherwise a new default list is built, and only the
     * document's name and notes are copied onto it.
     */
    public static AnnotatedPluginDocument toSingleAlphabetDocument(Boolean showNucleotide, AnnotatedPluginDocument document) throws DocumentOperationException {
        final SequenceListDocument seqListDoc = (SequenceListDocument)document.getDocument();
        // skip if we have a sequence list with only one alphabet
        if(showNucleotide == null && seqListDoc instanceof DefaultSequenceListDocument && (seqListDoc.getNucleotideSequences().size() == 0 || seqListDoc.getAminoAcidSequences().size() == 0)) {
            return document;
        }
        // Nucleotides are kept if there are any. The flag decides only when both alphabets are
        // present. Example: 3 nucleotide and 2 protein sequences with the flag false give a list
        // of the 2 proteins. Only proteins with the flag true still give proteins, and an empty
        // list gives an empty protein list.
        boolean convertToNucs = seqListDoc.getNucleotideSequences().size() > 0;
        if((showNucleotide != null) && seqListDoc.getNucleotideSequences().size() > 0 && seqListDoc.getAminoAcidSequences().size() > 0) {
            convertToNucs = showNucleotide;
        }
        DefaultSequenceListDocument seqListDocument;
        if (convertToNucs) {
            seqListDocument = DefaultSequenceListDocument.forNucleotideSequences(seqListDoc.getNucleotideSequences());
        }
        else {
            seqListDocument = DefaultSequenceListDocument.forAminoAcidSequences(seqListDoc.getAminoAcidSequences());
        }

        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(seqListDocument);
        doc.setName(document.getName());
        DocumentNoteUtilities.addNotesTo(doc, document.getDocumentNotes(false).getAllNotes());
        return doc;
    }

    /**
     * Apply the results from the annotation generator on to the each of the documents
     *
     * @param documents the documents to apply to.
     * @param results sequence generation results. If a document is a sequence it will use the next AnnotationGeneratorResult from the list. If
     *                it is a SequenceListDocument it will use n items from it where n is the number of sequences in the sequence list document
     * @param progressListener for monitoring progress of applying the results and passing the results back onto the DocumentOperation
     * @throws DocumentOperationException
     */
    private void applyResults(AnnotatedPluginDocument[] documents, final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, ProgressListener progressListener) throws DocumentOperationException {
        // One counter is shared by every document and by the transformer below. Its index is the
        // only link between a sequence and its position in results.
        final com.nordedex.utilities.IndexCounter counter = new com.nordedex.utilities.IndexCounter(0);
        // Each document gets an equal share of the progress.
        CompositeProgressListener documentProgress = new CompositeProgressListener(progressListener, documents.length);

        for (AnnotatedPluginDocument doc : documents) {
            documentProgress.beginSubtask();
            PluginDocument document = doc.getDocument();
            if(document instanceof SequenceDocument) { //If we had a single sequence with individual results
                // The cast holds because convertDocuments turns every non-default sequence into a
                // DefaultSequenceDocument.
                applyResultToSequence(doc, (DefaultSequenceDocument)document, getResultForSequence(results, counter));
            }
            else if(document instanceof SequenceListDocument) {
                DefaultSequenceListDocument seqListDoc = (DefaultSequenceListDocument)document;
                // Each sequence of the list takes the result at the counter's current index when
                // it is transformed. The list's contents are then replaced with the transformed
                // sequences.
                seqListDoc.replaceContents(seqListDoc.createNewDocumentByTransformingSequences(getAlphabet(seqListDoc), new SequenceDocument.Transformer() {
                    public SequenceDocument transformSequence(SequenceDocument d) throws DocumentOperationException {
                        SequenceAnnotationGenerator.AnnotationGeneratorResult result = getResultForSequence(results, counter);
                        return result.createNewSequenceWhenAppliedTo(d);
                    }
                }, ProgressListener.EMPTY, false));
            }
            else {
                // Alignments and other document types must never reach this method. Only sequences
                // and sequence lists are accepted.
                throw new IllegalStateException("Unexpected class " + document.getClass());
            }
            // Each document is saved right after its results are written. Cancellation is then
            // checked before the next document.
            doc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, documentProgress);
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Apply the result to a sequence document
     * Sets the sequence, sequence annotations and sequence tracks. Also sets the document fields
     *
     * @param doc the document the sequence belongs to
     * @param sequence we add the annotations to
     * @param result a sequence generation result containing the annotations
     */
    private void applyResultToSequence(AnnotatedPluginDocument doc, DefaultSequenceDocument sequence, SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        // Builds the annotated sequence from the result, then copies its residues and annotations
        // back into the existing sequence object, so the annotated document keeps the same
        // sequence instance.
        SequenceDocument sequenceDocument = result.createNewSequenceWhenAppliedTo(sequence);

        // A graph result assumes the target is a DefaultNucleotideGraphSequence, so that its graph
        // data can be carried over along with the residues and annotations.
        if (sequenceDocument instanceof NucleotideGraphSequenceDocument) {
            ((DefaultNucleotideGraphSequence)sequence).setSequenceAndAnnotationsAndGraph(sequenceDocument.getCharSequence(), sequenceDocument.getSequenceAnnotations(), (NucleotideGraph)sequenceDocument);
        }
        else {
            sequence.setSequenceAndAnnotations(sequenceDocument.getCharSequence(), sequenceDocument.getSequenceAnnotations());
        }

        for (SequenceTrack st : result.getSequenceTracksToAdd()) {
            sequence.getTrackManager(false).addTrack(st);
        }
        for (DocumentFieldAndValue dfv : result.getDocumentFieldsToSet()) {
            DocumentField field = dfv.getField();
            Object value = dfv.getValue();
            // The name field goes through setName, with the value converted by toString. Every
            // other field is set directly.
            if(field.equals(DocumentField.NAME_FIELD)) {
                sequence.setName(value.toString());
            }
            else {
                sequence.setFieldValue(field, value);
            }
        }
        for (DocumentNote documentNote : result.getDocumentNotesToSet()) {
            // Notes are set on the annotated document, not on the sequence object.
            doc.getDocumentNotes(true).setNote(documentNote);
        }
    }

    private SequenceDocument.Alphabet getAlphabet(DefaultSequenceListDocument seqListDoc) {
        // A list that holds both alphabets has no single alphabet to report, so it throws. An
        // empty list reports PROTEIN.
        if(seqListDoc.getNucleotideSequences().size() > 0 && seqListDoc.getAminoAcidSequences().size() > 0) {
            throw new IllegalStateException();
        }
        return seqListDoc.getNucleotideSequences().size() > 0 ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    private SequenceAnnotationGenerator.AnnotationGeneratorResult getResultForSequence(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, com.nordedex.utilities.IndexCounter counter) {
        int index = counter.getIndex();
        // Throws when the generator gave fewer results than there are sequences. Example: two
        // single-sequence documents and one list of 3 sequences need 5 results, so a list of 4
        // fails when index 4 is read.
        if (index < results.size()) {
            return results.get(index);
        }
        throw new IllegalStateException("Generator " + generator.getUniqueId() + " didn't return enough sequences for the documents provided. It only provided " + results.size() +" results");
    }

    private void applyAlignmentResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, DefaultAlignmentDocument alignmentDocument, AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progress) throws DocumentOperationException.Canceled {
        int firstResult = 0;
        // By default, one result is applied per row. A single-sequence result list applies only
        // its own row index. One extra result beyond the row count is applied to the consensus,
        // and any other count throws. Example: 4 rows and 5 results apply results 0 to 3 to the
        // rows and result 4 to the consensus.
        int lastResult = alignmentDocument.getNumberOfSequences();
        if (results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            firstResult = ((SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)results).getResultIndex();
            lastResult = firstResult + 1;
        }
        else if(lastResult + 1 == results.size()) { // the extra result applies to the consensus
            lastResult = results.size();
        }
        else if (lastResult != results.size()) {
            throw new IllegalStateException("Annotation generator " + generator.getUniqueId() + " returned " + results.size() + " results for an alignment of " + alignmentDocument.getNumberOfSequences() + " sequences");
        }
        for (int i = firstResult; i < lastResult; i++) {
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(i);

            // The index one past the last row means the consensus. Annotations are removed before
            // new ones are added, so a result can replace an annotation. Tracks go to the
            // alignment's own track manager, and fields are set on the annotated document.
            if (i == alignmentDocument.getNumberOfSequences()) {
                List<SequenceAnnotation> consAnnots = new ArrayList<SequenceAnnotation>(alignmentDocument.getAnnotationsOnConsensus());

                consAnnots.removeAll(result.getAnnotationsToRemove());
                consAnnots.addAll(result.getAnnotationsToAdd());

                List<SequenceTrack> tracksToAdd = result.getSequenceTracksToAdd();

                if (!tracksToAdd.isEmpty()) {
                    SequenceTrack.Manager manager = alignmentDocument.getTrackManager(false);

                    for (SequenceTrack t : tracksToAdd) {
                        manager.addTrack(t);
                    }
                }
                alignmentDocument.setAnnotationsOnConsensus(consAnnots);
                for (DocumentFieldAndValue dfv : result.getDocumentFieldsToSet()) {
                    annotatedPluginDocument.setFieldValue(dfv.getField(), dfv.getValue());
                }
            }
            else {
                // Builds the updated row from the result, then writes its residues, annotations
                // and any graph back into the alignment at the same index.
                SequenceDocument originalSeqAnnotationTrack = alignmentDocument.getSequence(i);
                SequenceDocument seq = result.createNewSequenceWhenAppliedTo(originalSeqAnnotationTrack);
                List<SequenceAnnotation> newAnnots = seq.getSequenceAnnotations();

                List<SequenceTrack> tracksToAdd = result.getSequenceTracksToAdd();
                // A row sequence that cannot hold tracks gets the tracks' annotations merged into
                // its own annotations instead, and the track list is then emptied so the code
                // below adds nothing.
                if (!tracksToAdd.isEmpty() && !(originalSeqAnnotationTrack instanceof SequenceTrack.Manager.Provider)) {
                    for (SequenceTrack track : tracksToAdd) {
                        newAnnots.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                    tracksToAdd = Collections.emptyList();
                }

                NucleotideGraph newGraph = null;
                if(seq instanceof NucleotideGraph) {
                    newGraph = (NucleotideGraph)seq;
                }
                alignmentDocument.updateSequence(i, seq.getCharSequence(), newAnnots, newGraph, false);

                if (!tracksToAdd.isEmpty()) {
                    // The cast holds because tracks remain only when the row sequence is a
                    // track-manager provider.
                    SequenceTrack.Manager.Provider provider = (SequenceTrack.Manager.Provider)originalSeqAnnotationTrack;
                    SequenceTrack.Manager manager = provider.getTrackManager(false);

                    for (SequenceTrack t : tracksToAdd) {
                        manager.addTrack(t);
                    }
                }

                for (DocumentFieldAndValue dfv : result.getDocumentFieldsToSet()) {
                    // Field values are set on this row of the alignment, not on the annotated
                    // document.
                    alignmentDocument.setFieldValue(i, dfv.getField(), dfv.getValue(), false);
                }
            }
        }
        // A save that returns false is treated as a cancellation, so no further documents are
        // processed.
        boolean saveOK = annotatedPluginDocument.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, progress);
        if (!saveOK) {
            throw new DocumentOperationException.Canceled();
        }
        // A cancel during the save also stops the run, even when the save itself succeeded.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }
}
