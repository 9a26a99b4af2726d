/*
 * Wraps an external command-line program as a document operation: it builds its menu entry,
 * selection rules and options from a WrapperPluginData, then writes the selected documents into a
 * fresh temporary directory, runs the configured command there with an extended PATH and
 * environment, and imports the declared output files back as documents. Alignment-category plugins
 * run through InternalAlignmentOperation, which calls back into the nested
 * WrapperAlignmentOperation; its align method does the same export, run and import for a plain
 * list of sequences. Other categories run once, and tree results from a single input alignment are
 * turned into phylogeny documents whose taxa are renamed to match the alignment. One
 * ProcessOutputListener per run collects the program's standard output for failure messages and
 * for an optional "Output" note on the first result.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.plugin.InternalAlignmentOperation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.TextUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Exposes one wrapped program as a document operation; every setting comes from pluginData, and
 * the static helpers below do the actual run.
 */
public class WrapperOperation extends DocumentOperation {
    /**
     * Supplies the label, category, signatures, options, command builder, exporter and output
     * specs that every method here reads.
     */
    final WrapperPluginData pluginData;
    /**
     * Name shared by the note type, its single text field and the value set on it, so lookups and
     * writes must all use this one string.
     */
    private static final String OUTPUT_NOTE_NAME = "Output";
    /**
     * Base name for exported input files: "input" plus the exporter's extension, or "input1",
     * "input2" and so on when each sequence gets its own file.
     */
    static final String INPUT_NAME = "input";

    public WrapperOperation(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }

    /**
     * Only general operations are placed under the Tools main menu; every wrapper operation is
     * marked pro-only whatever its type.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        Icons icon = getCategoryIcons();
        GeneiousActionOptions options = new GeneiousActionOptions(pluginData.getMenuLabel(), TextUtilities.formatDescription(pluginData.getDescription()), icon, pluginData.getCategory());
        if(pluginData.getPluginType() == WrapperPluginData.PluginType.GeneralOperation) {
            options.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        }
        options.setProOnly(true);
        return options;
    }

    /**
     * Only the alignment and tree-building categories get a standard icon; any other category
     * returns null, so the action has no icon.
     */
    private Icons getCategoryIcons() {
        Icons icon;
        if(pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
            icon = StandardIcons.alignment.getIcons();
        }
        else if(pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            icon = StandardIcons.tree.getIcons();
        }
        else {
            icon = null;
        }
        return icon;
    }

    @Override
    public String getHelp() {
        return pluginData.getDescription();
    }

    @Override
    public String getUniqueId() {
        return pluginData.getFileSafeName();
    }

    /**
     * For aligners each stored signature is replaced by a plain nucleotide or protein signature
     * with the same minimum and maximum counts; other plugin types return their signatures
     * unchanged.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = pluginData.getSelectionSignatures();

        // Aligner signatures are rebuilt as nucleotide or protein sequence signatures
        if(pluginData.getPluginType() == WrapperPluginData.PluginType.Aligner) {
            List<DocumentSelectionSignature> updatedSigs = new ArrayList<DocumentSelectionSignature>();
            for (DocumentSelectionSignature sig : signatures) {
                // Any signature that is not a nucleotide one is treated as protein, so every
                // aligner signature ends up as one of these two kinds.
                if(sig.isNucleotideSequenceSignature()) {
                    updatedSigs.add(DocumentSelectionSignature.forNucleotideSequences(sig.getNucleotideSequenceMinimum(), sig.getNucleotideSequenceMaximum(), true));
                }
                else {
                    updatedSigs.add(DocumentSelectionSignature.forProteinSequences(sig.getProteinSequenceMinimum(), sig.getProteinSequenceMaximum(), true));
                }
            }
            signatures = updatedSigs;
        }

        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    /**
     * Options depend on the selected documents; the varargs array may be empty, as it is when
     * called from getGeneralOptions.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return pluginData.getOptionsForDocuments(documents);
    }

    /**
     * Calls getOptions with no documents, so the general options are whatever pluginData builds
     * for an empty selection.
     */
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions();
    }

    /**
     * The alphabet is detected before any document is replaced below, and the same array, possibly
     * modified, is then handed to runWrapper.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, final ProgressListener listener, final Options options) throws DocumentOperationException {
        // assumes all documents are the same alphabet.
        final SequenceDocument.Alphabet alphabet = WrapperPluginData.detectAlphabet(documents);

        // Save tree building inputs that were changed while being prepared
        if(pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            for(AnnotatedPluginDocument d : documents) {
                // Each document is prepared on its own in a singleton list, so the save decision
                // is made per document; a non-empty result is taken to mean the document was
                // changed.
                List<AnnotatedPluginDocument> holder = com.nordedex.geneious.common.DocumentPreparation.prepareDocuments(Collections.singletonList(d), false, null);
                if(!holder.isEmpty()) {
                    d.saveDocument();
                }
            }
        }

        // remove gaps for wrapped alignment methods
        if(pluginData.getCategory() == GeneiousActionOptions.Category.Alignment && documents.length == 1) {
            List<SequenceDocument> sequenceList = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
            List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>();
            for (SequenceDocument sequence : sequenceList) {
                newSequences.add(SequenceExtractionUtilities.removeGaps(sequence));
            }
            String name = documents[0].getName();
            // Overwrites slot 0 of the caller's array with a new, unsaved sequence list of the
            // gap-free sequences; the old name is put back so "[inputNames]" in result names still
            // gives the user's document name.
            documents[0] = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(newSequences, ProgressListener.EMPTY));
            documents[0].setName(name);
        }

        return runWrapper(pluginData, documents, options, listener);
    }

    /**
     * Runs a wrapper plugin and returns the results as AnnotatedPluginDocuments. Assumes all documents are the same alphabet.
     *
     * @param pluginData
     *              A description of the plugin being run.
     * @param documents
     *              The documents to pass through to the command being run.
     * @param options
     *              Options choosen by the user for the execution
     * @param listener
     *              Can be used to set message and progress and also used to for cancellation.
     * @return
     *              A list of the results of running the operation
     * @throws DocumentOperationException
     *              If anything goes wrong.  {@link com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled} in the case
     *              that the plugin has been canceled.
     *
     */
    static List<AnnotatedPluginDocument> runWrapper(WrapperPluginData pluginData, AnnotatedPluginDocument[] documents, Options options, ProgressListener listener) throws DocumentOperationException {
        // Assumes all documents are the same alphabet.
        final SequenceDocument.Alphabet alphabet = WrapperPluginData.detectAlphabet(documents);


        // Progress is split 90% for exporting and running and 10% for importing; the alignment
        // branch passes the whole composite listener on, so it reports within the first subtask.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, new double[]{0.90, 0.10});
        compositeProgress.beginSubtask();

        // Every run gets its own new directory; input files, output files and the stdout file are
        // all resolved relative to it.
        File workingDirectory = createTempDirectory();
        // The command builder's getArguments value is used as the name of a file in the working
        // directory that receives standard output; null means no such file is written.
        String stdOutFileName = pluginData.getCommandLine().getArguments();
        ProcessOutputListener outputListener = new ProcessOutputListener(stdOutFileName == null ? null : new File(workingDirectory, stdOutFileName), compositeProgress, pluginData.getName() + ": ");
        // Options must be the wrapper's own options type; any other Options object fails here with
        // a ClassCastException.
        WrapperPluginData.WrapperPluginOptions wrappedOptions = (WrapperPluginData.WrapperPluginOptions)options;
        // Only the executable's file name, not its path; it is handed to toOperationFailure.
        String command = wrappedOptions.getExecutableFile().getName();
        try {
            List<AnnotatedPluginDocument> result;

            if(pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
                // The adapter keeps the documents, directory, output listener and options so each
                // align call can export, run and import with them.
                WrapperAlignmentOperation operation = new WrapperAlignmentOperation(pluginData, pluginData.getName(), documents, workingDirectory, outputListener, wrappedOptions);
                result = new InternalAlignmentOperation(operation, alphabet, false, 0).performOperation(documents, compositeProgress, null);

                // Exactly one output spec is required for aligners; its resultName is used to name
                // the first result document.
                List<WrapperPluginData.OutputSpec> outs = pluginData.getOutputs();
                if(outs.size() != 1) {
                    throw new DocumentOperationException("Aligners must have only one output document");
                }

                // Rename according to user preference.
                result.get(0).setName(replaceInputNames(documents, outs.get(0).resultName));
            }
            else {
                // Exporting and running take the first 90% subtask; the stdout writer is closed
                // inside before importing.
                exportInputsAndRun(pluginData, documents, workingDirectory, compositeProgress, alphabet, outputListener, wrappedOptions);

                // Starts the second, 10% subtask used by the import.
                compositeProgress.beginSubtask();

                result = importResults(pluginData, documents, workingDirectory, compositeProgress);

                // Only changes results when the input was exactly one alignment; results may be
                // replaced in place by phylogeny documents.
                matchTreesToAlignment(documents, result);

                // Standard output is stored as a note only on the first result, and only when the
                // plugin asks for it and something was imported.
                if(!result.isEmpty() && pluginData.isSaveStandardOut()) {
                    setOutputNote(result.get(0), outputListener.getStdoutText());
                }
            }


            // A cancel that arrived during import is reported as Canceled even though results
            // exist.
            if (compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();

            compositeProgress.setProgress(1.0);

            return result;
        }
        catch (DocumentOperationException e) {
            // Every operation failure, including cancellation, goes through toOperationFailure,
            // which adds the program output to the message or turns it into a plain Canceled.
            throw toOperationFailure(pluginData, e, compositeProgress, outputListener, command);
        }
        finally {
            // Closes the stdout writer on every exit path, including failures and cancellation.
            outputListener.closeWriter();
        }
    }

    /**
     * Synchronized so that two runs finding no registered type cannot both create and register
     * one; after the first call the type is found by name.
     */
    private static synchronized DocumentNoteType getOutputNoteType() {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(OUTPUT_NOTE_NAME);
        if(noteType == null) {
            List<DocumentNoteField> noteFields = new ArrayList<DocumentNoteField>();
            // The type has one text field, whose code and name are both OUTPUT_NOTE_NAME, with an
            // empty description and no constraint values.
            noteFields.add(DocumentNoteField.createTextNoteField(OUTPUT_NOTE_NAME, "", OUTPUT_NOTE_NAME, Collections.<Object>emptyList(), true));

            noteType = DocumentNoteUtilities.createNewNoteType(OUTPUT_NOTE_NAME, OUTPUT_NOTE_NAME, "The output from a command line program", noteFields, true);
            // Registering the type makes the getNoteType lookup above succeed on later calls.
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    private static void setOutputNote(AnnotatedPluginDocument annotatedDocument, String output) {
        // Empty standard output leaves the document without a note.
        if(output.isEmpty()) {
            return;
        }
        final int maxLength = 50000;
        // Output longer than 50000 characters is cut to that length before it is stored.
        output = StringUtilities.trimToLength(output, maxLength, true);

        DocumentNoteType noteType = getOutputNoteType();
        AnnotatedPluginDocument.DocumentNotes notes = annotatedDocument.getDocumentNotes(true);

        DocumentNote note = noteType.createDocumentNote();
        note.setFieldValue(OUTPUT_NOTE_NAME, output);

        // The note is set on the notes object and then saved, so the document's stored notes
        // include the output.
        notes.setNote(note);
        notes.saveNotes();
    }

    private static void exportInputsAndRun(WrapperPluginData pluginData, AnnotatedPluginDocument[] documents, File workingDirectory, ProgressListener listener, SequenceDocument.Alphabet alphabet, ProcessOutputListener outputListener, WrapperPluginData.WrapperPluginOptions wrappedOptions) throws DocumentOperationException {

        // Weights 1 and 9: exporting inputs takes a tenth of this listener's range and running the
        // program the rest.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, new double[] {1,9});
        // Returns names relative to the working directory, one per exported file.
        final List<String> inputFileNames = exportInputs(pluginData, workingDirectory, compositeProgress, documents, alphabet);
        if (compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();

        PluginCommandBuilder commandBuilder = pluginData.getCommandLine();

        List<String> env = new ArrayList<String>();
        try {
            // The alphabet-specific options are split on runs of whitespace into tokens; each
            // "[pluginPath]" is replaced by the canonical plugin directory. For example "-m
            // [pluginPath]/lib" with plugin directory /p gives "-m" and "/p/lib".
            String rawEnvironment = wrappedOptions.getAlphabetSpecificOptions(alphabet).trim();
            if(!rawEnvironment.isEmpty()) {
                for (String line : EdtUtilities.split(Pattern.compile("\\s+"), rawEnvironment)) {
                    env.add(line.replace("[pluginPath]", pluginData.getPluginDirectory().getCanonicalPath()));
                }
            }
        } catch (IOException e) {
            // getCanonicalPath can throw IOException, which is rethrown as an operation failure.
            throw new DocumentOperationException(e);
        }
        // The command uses the executable's absolute path; the tokens collected above are passed
        // to buildCommand as its env argument along with the input names and option separators.
        String[] command = commandBuilder.buildCommand(wrappedOptions.getExecutableFile().getAbsolutePath(), inputFileNames, wrappedOptions.getInnerOptions(), env, pluginData.getOptionSeparators(), workingDirectory, pluginData.getPluginDirectory());

        // In debugging mode the user sees the full command and working directory; choosing cancel
        // stops the run before the program starts.
        if(WrapperPluginManager.isDebuggingMode()) {
            if(!Dialogs.showOkCancelDialog("About to run command:\n\n" + StringUtilities.join(" ", Arrays.asList(command)) + "\n\nWith working directory: " + workingDirectory, "Wrapper Plugin Debugging", null)) {
                throw new DocumentOperationException.Canceled();
            }
        }

        Execution execution = new Execution(command, compositeProgress, outputListener, "", false);

        // The program reports no progress of its own, so the running subtask is shown as
        // indeterminate.
        compositeProgress.beginSubtask("Running " + pluginData.getMenuLabel() + "...");
        compositeProgress.setIndeterminateProgress();

        // The plugin's additional files are used as directories under the plugin directory to add
        // to PATH.
        executeCommand(pluginData, workingDirectory, execution, pluginData.getPluginDirectory(), pluginData.getAdditionalFiles(), command);

        // Closes the stdout writer right after the program exits, so the file is complete before
        // results are imported from the working directory.
        outputListener.closeWriter();

        if (compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
    }

    /**
     * Cancellation, whether seen on the listener or as the exception type, becomes a fresh
     * Canceled with no message; the command argument is not used in the message.
     */
    private static DocumentOperationException toOperationFailure(WrapperPluginData pluginData, DocumentOperationException e, ProgressListener listener, ProcessOutputListener outputListener, String command) {
        if(listener.isCanceled() || e instanceof DocumentOperationException.Canceled) {
            return new DocumentOperationException.Canceled();
        }

        // A non-empty message such as "exit code: 1" becomes "The error was:" plus two newlines
        // and that message; an empty message is left empty.
        String errorMessage = e.getMessage();
        if(!errorMessage.isEmpty()) {
            errorMessage = "The error was:\n\n" + errorMessage;
        }

        // The final text is "Operation failed. ", the error part, two newlines and the output
        // listener's description of the run under the plugin name.
        String errorText = "Operation failed. " + (errorMessage) + "\n\n" + outputListener.describeResult(pluginData.getName());

        return new DocumentOperationException(errorText, e);
    }

    /**
     * Trees computed from one input alignment are rebuilt as phylogeny documents that carry the
     * alignment's sequences, and alignment results take the input alignment's description.
     */
    private static void matchTreesToAlignment(AnnotatedPluginDocument[] originalDocuments, List<AnnotatedPluginDocument> resultDocuments) throws DocumentOperationException {

        if(!(originalDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(originalDocuments[0].getDocumentClass()))) {
            return;
        }
        AnnotatedPluginDocument alignmentAnnotatedDoc = originalDocuments[0];
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)alignmentAnnotatedDoc.getDocument();

        // Iterates by index so that a tree result can be replaced in place with set.
        for(int i = 0; i < resultDocuments.size(); i++) {
            AnnotatedPluginDocument treeAnnotatedDoc = resultDocuments.get(i);
            // Alignment outputs are not trees; they are handled in the description loop at the
            // end.
            if(SequenceAlignmentDocument.class.isAssignableFrom(treeAnnotatedDoc.getDocumentClass())) {
                continue;
            }

            List<Tree> trees = null;

            // A rooted tree document gives one tree and a same-taxa trees document gives its list;
            // any other result type is left as it is.
            if(RootedTreeDocument.class.isAssignableFrom(treeAnnotatedDoc.getDocumentClass())) {
                trees = Collections.<Tree>singletonList(((RootedTreeDocument) treeAnnotatedDoc.getDocument()).getTree());
            }
            else if(SameTaxaTreesDocument.class.isAssignableFrom(treeAnnotatedDoc.getDocumentClass())) {
                trees = ((SameTaxaTreesDocument) treeAnnotatedDoc.getDocument()).getTrees();
            }
            if (trees == null || trees.isEmpty()){
                continue;
            }

            Alignment jeblAlignment = alignment.asJeblAlignment(false);

            Set<Taxon> alignmentTaxa = new HashSet<Taxon>(jeblAlignment.getTaxa());
            // The map is built from the first tree's taxa only; null means names were ambiguous or
            // unmatched, and the trees keep their names.
            Map<Taxon, Taxon> renamedTaxa = buildTaxonMap(alignmentTaxa, trees.get(0).getTaxa());

            if (renamedTaxa != null) {
                for (Tree tree : trees) {
                    renameTaxaToMatch(tree, renamedTaxa);
                }
            }
            // Tree taxa are read again after renaming; only when they equal the alignment's taxa
            // as sets is a phylogeny document built, otherwise the tree result stays unchanged.
            List<Taxon> originalAlignmentTaxa = jeblAlignment.getTaxa();
            Set<Taxon> originalTreeTaxa = trees.get(0).getTaxa();
            if(sameTaxa(new HashSet<Taxon>(originalAlignmentTaxa), originalTreeTaxa)) {
                List<Sequence> sequenceList = jeblAlignment.getSequenceList();

                DefaultPhylogenyDocument phylogeny;
                try {
                    // The phylogeny takes the tree result's name, an empty description and the
                    // input alignment document as its source.
                    phylogeny = new DefaultPhylogenyDocument(
                            trees,
                            sequenceList,
                            treeAnnotatedDoc.getName(),
                            "",
                            alignmentAnnotatedDoc,
                            false);
                } catch(IllegalArgumentException e) {
                    // The rethrown message lists the alignment and tree taxa so a mismatch the
                    // constructor rejected can be diagnosed.
                    throw new IllegalStateException(e.getMessage() + " when original alignmentTaxa=" + originalAlignmentTaxa + " treeTaxa=" + originalTreeTaxa +
                            " and now alignmentTaxa=" + alignment.asJeblAlignment(false).getTaxa() + " treeTaxa=" + trees.get(0).getTaxa(), e);
                }
                // Copies data from the input alignment into the new phylogeny before it replaces
                // the tree result.
                com.nordedex.geneious.plugins.alignment.PhylogenyAlignmentUtilities.copyFromAlignment(alignment, phylogeny);
                resultDocuments.set(i, DocumentUtilities.createAnnotatedPluginDocument(phylogeny));
            }
        }
        // Every alignment among the results gets the description of the input alignment.
        for (AnnotatedPluginDocument resultAnnotatedDoc : resultDocuments) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(resultAnnotatedDoc.getDocumentClass())) {
                continue;
            }
            resultAnnotatedDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, alignmentAnnotatedDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD));
        }
    }

    /**
     * Looks up every taxon of the tree in the map, which is keyed by the first tree's taxa, so
     * each tree passed in must share those taxa; taxa whose name already matches are left alone.
     */
    private static void renameTaxaToMatch(Tree tree, Map<Taxon, Taxon> renamedTaxa) {
        for (Taxon taxon : tree.getTaxa()) {
            Taxon goodTaxon = renamedTaxa.get(taxon);

            if(!goodTaxon.getName().equals(taxon.getName())) {
                tree.renameTaxa(taxon, goodTaxon);
            }
        }
    }

    /**
     * Keys are sanitized alignment names; if two alignment taxa sanitize to the same key, the
     * mapping is ambiguous and null is returned.
     */
    private static Map<Taxon, Taxon> buildTaxonMap(Set<Taxon> aligmentTaxa, Set<Taxon> treeTaxa) {
        Map<String, Taxon> nameToTaxon = new LinkedHashMap<String, Taxon>();

        for (Taxon taxon : aligmentTaxa) {
            if(nameToTaxon.put(sanitizeTaxonName(taxon.getName()), taxon) != null) {
                return null;
            }
        }

        Map<Taxon, Taxon> mappings = new LinkedHashMap<Taxon, Taxon>();
        // Tree names are sanitized the same way before lookup, so tree taxon "seq_A_1_" maps back
        // to alignment taxon "seq A(1)"; any tree taxon with no match makes the whole map null.
        for (Taxon t : treeTaxa) {
            Taxon goodTaxon = nameToTaxon.get(sanitizeTaxonName(t.getName()));
            if(goodTaxon == null) {
                return null;
            }
            mappings.put(t, goodTaxon);
        }

        return mappings;
    }

    /**
     * Space, hyphen, parentheses, colon, comma, semicolon, square brackets, newline and tab each
     * become an underscore; other characters are kept.
     */
    private static String sanitizeTaxonName(String name) {
        for (char c : " -():,;[]\n\t".toCharArray()) {
            name = name.replace(c, '_');
        }
        return name;
    }

    /**
     * Plain set equality, so order and duplicates in the alignment's taxon list do not matter.
     */
    private static boolean sameTaxa(Set<Taxon> alignmentTaxa, Set<Taxon> treeTaxa) {
        return alignmentTaxa.equals(treeTaxa);
    }

    /**
     * Adapter that lets InternalAlignmentOperation drive the wrapped program: each align call
     * exports the given sequences, runs the command and reads the alignment back, using the state
     * fixed at construction.
     */
    private static class WrapperAlignmentOperation extends AlignmentOperation {
        private final WrapperPluginData pluginData;
        private final String name;
        private final AnnotatedPluginDocument[] documents;
        private final File workingDirectory;
        private ProcessOutputListener outputListener;
        private final WrapperPluginData.WrapperPluginOptions wrappedOoptions;

        WrapperAlignmentOperation(WrapperPluginData pluginData, String name, AnnotatedPluginDocument[] documents, File workingDirectory, ProcessOutputListener outputListener, WrapperPluginData.WrapperPluginOptions options) {
            this.pluginData = pluginData;
            this.name = name;
            this.documents = documents;
            this.workingDirectory = workingDirectory;
            this.outputListener = outputListener;
            this.wrappedOoptions = options;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * This adapter only serves align and getSupportedCharacters for the internal operation;
         * these menu-related methods throw if called.
         */
        @Override
        public double getTabPosition() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
            throw new UnsupportedOperationException();
        }

        /**
         * Sequences are named seq0, seq1 and so on in input order, and the aligned sequences are
         * returned in the order the imported alignment lists them, with no matching by those
         * names.
         */
        @Override
        public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) throws DocumentOperationException {
            // make Sequence documents
            List<SequenceDocument> docs = new ArrayList<SequenceDocument>();
            int id = 0;
            for (CharSequence sequence : sequences) {
                String sequenceId = "seq" + id;
                // Any alphabet other than nucleotide is built as amino acid sequences.
                docs.add(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? new DefaultNucleotideSequence(sequenceId, sequence) : new DefaultAminoAcidSequence(sequenceId, sequence));
                id++;
            }
            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(docs, ProgressListener.EMPTY));

            // Within each align call 90% goes to export and run and 10% to import.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[] {0.9, 0.1});

            // do export
            WrapperOperation.exportInputsAndRun(pluginData, new AnnotatedPluginDocument[] {annotatedPluginDocument}, workingDirectory, compositeProgress, alphabet, outputListener, wrappedOoptions);

            // do import
            compositeProgress.beginNextSubtask();
            // The original selected documents, not the temporary sequence list, are passed so that
            // "[inputNames]" in the result name refers to the user's documents.
            List<AnnotatedPluginDocument> resultDocument = importResults(pluginData, documents, workingDirectory, compositeProgress);

            // make result
            return toAlignmentResult(resultDocument);
        }

        /**
         * Requires exactly one imported document and that it be an alignment; anything else fails
         * the run.
         */
        private List<CharSequence> toAlignmentResult(List<AnnotatedPluginDocument> resultDocument) throws DocumentOperationException {
            if(resultDocument.size() != 1) {
                throw new DocumentOperationException("More than one result document!");
            }
            AnnotatedPluginDocument doc = resultDocument.get(0);
            if(!DocumentType.isAlignment(doc)) {
                throw new DocumentOperationException("Result document is not an alignment!");
            }
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocument();
            // Guava's Lists.transform returns a lazy view, so getCharSequence is called on each
            // sequence as the list is read.
            return Lists.transform(alignment.getSequences(), new Function<SequenceDocument, CharSequence>() {
                @Override
                public CharSequence apply(SequenceDocument sequence) {
                    return sequence.getCharSequence();
                }
            });
        }

        /**
         * Characters the external aligner is assumed to accept; every non-nucleotide alphabet gets
         * the protein set.
         */
        @Override
        public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
            if(SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                return "ACGTMRWSYKVHDBN-";
            } else {
                return "ABCDEFGHIKLMNPQRSTVWXYZ-";
            }

        }

        @Override
        public boolean isProOnly() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Runs the command in the working directory with PATH extended by the plugin directory, its
     * listed subdirectories that exist, and any PATH-named plugin variables; a non-zero exit code
     * fails the run.
     */
    private static void executeCommand(WrapperPluginData pluginData, File workingDirectory, Execution execution, File pluginDir, List<String> pathEntries, String[] command) throws DocumentOperationException {
        execution.setWorkingDirectory(workingDirectory.getAbsolutePath());

        try {
            Map<String, String> env = new HashMap<String, String>();

            // Windows spells the variable "Path" and separates entries with ";", other systems use
            // "PATH" and ":".
            String pathVarName = SystemUtilities.isWindows() ? "Path" : "PATH";

            String originalPath = System.getenv(pathVarName);
            StringBuilder newValue = new StringBuilder(originalPath);
            String separator;
            if(SystemUtilities.isWindows()) {
                separator = ";";
            }
            else {
                separator = ":";
            }

            File pluginDirectory = pluginDir.getCanonicalFile();
            // With an empty original PATH no leading separator is added; for example "/usr/bin",
            // plugin directory /p and existing subdirectory bin give "/usr/bin:/p:/p/bin".
            if(newValue.length() > 0) {
                newValue.append(separator);
            }
            newValue.append(pluginDirectory);

            for (String pathEntry : pathEntries) {
                File pathDir = new File(pluginDirectory, pathEntry);
                // Listed entries that are not existing directories under the plugin directory are
                // skipped.
                if(pathDir.isDirectory()) {
                    newValue.append(separator).append(pathDir);
                }
            }

            for (WrapperPluginData.EnvironmentVariable variable : pluginData.getEnvironmentVariables()) {
                // Variables declared for other platforms are ignored.
                if(!variable.platforms.contains(EdtUtilities.getPlatform())) {
                    continue;
                }
                String value = variable.value.replace("[pluginPath]", pluginDirectory.getPath());
                // A variable named "path" in any case is appended to the built PATH value instead
                // of being set separately; all others go into the map as given.
                if(variable.name.equalsIgnoreCase("path")) {
                    newValue.append(separator).append(value);
                }
                else {
                    env.put(variable.name, value);
                }
            }
            env.put(pathVarName, newValue.toString());
            int result = execution.execute(env);
            // Exit code 0 is success; any other code fails with the full command line and the
            // code.
            if (result != 0) {
                throw new DocumentOperationException("Failed to run: " + StringUtilities.join(" ", Arrays.asList(command)) + ", exit code: " + result);
            }
        }
        catch(InterruptedException e) {
            throw new DocumentOperationException(e);
        }
        catch(IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Output specs are tried in order and each one gets an equal progress subtask, even when
     * skipped; a missing file fails the run only when it is the plugin's single output.
     */
    private static List<AnnotatedPluginDocument> importResults(WrapperPluginData pluginData, AnnotatedPluginDocument[] documents, File workingDirectory, ProgressListener listener) throws DocumentOperationException {
        if(WrapperPluginManager.isDebuggingMode()) {
            if (!Dialogs.showOkCancelDialog("Finished running. About to import results from:\n" + workingDirectory, "Wrapper Plugin Debugging", null)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();


        List<WrapperPluginData.OutputSpec> outputs = pluginData.getOutputs();
        Set<String> processedOutputs = new LinkedHashSet<String>(); // Result names already imported; repeated output specs are skipped
        CompositeProgressListener progressListener = new CompositeProgressListener(listener, outputs.size());
        for (WrapperPluginData.OutputSpec spec : outputs) {
            progressListener.beginSubtask();
            // A result name is marked as processed only after a spec imports something, so a later
            // spec with the same name can still fill it if an earlier one produced nothing.
            if(processedOutputs.contains(spec.resultName)) {
                continue;
            }
            List<AnnotatedPluginDocument> importedDocs = importOutputFile(workingDirectory, spec, outputs.size() == 1, progressListener);
            if(importedDocs.isEmpty()) {
                continue;
            }
            processedOutputs.add(spec.resultName);
            assert importedDocs.size() == 1 : "This assumption made sense when we were just implementing a tree builder.";
            // Renaming happens only when a spec yields exactly one document; with several, they
            // keep the importer's names.
            if(importedDocs.size() == 1) {
                importedDocs.get(0).setName(replaceInputNames(documents, spec.resultName));
            }
            result.addAll(importedDocs);
        }

        // A single missing output file already fails inside importOutputFile, so this branch is
        // reached when files existed but imported no documents, or no optional file existed.
        if(result.isEmpty()) {
            // A single-output sequence annotator that produced a file with nothing in it returns
            // no results instead of failing.
            if(outputs.size() == 1 && pluginData.getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
                // This is the case where just nothing was found.
                return Collections.emptyList();
            }
            throw new DocumentOperationException("None of the output files exist. Maybe the operation failed. Expected to find one of " +
                    StringUtilities.join(", ", Lists.transform(outputs, new Function<WrapperPluginData.OutputSpec, Object>() {
                        @Override
                        public Object apply(@Nullable WrapperPluginData.OutputSpec outputSpec) {
                            return outputSpec.filename;
                        }
                    }))
                    + " in " + workingDirectory);
        }

        return result;
    }

    /**
     * Substitutes every "[inputNames]"; for example "[inputNames] tree" with inputs A and B
     * becomes "A and B tree".
     */
    private static String replaceInputNames(AnnotatedPluginDocument[] original, String resultName) {
        return resultName.replace("[inputNames]", describeInputs(original));
    }

    /**
     * One or two inputs are named; three or more are counted, as "5 sequences" when all are
     * sequence documents and "5 documents" otherwise. An empty array gives "0 sequences".
     */
    private static String describeInputs(AnnotatedPluginDocument[] input) {
        if(input.length == 1) {
            return input[0].getName();
        }
        if(input.length == 2) {
            return input[0].getName() + " and " + input[1].getName();
        }

        boolean allSequences = true;
        for (AnnotatedPluginDocument document : input) {
            if(!SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                allSequences = false;
            }
        }
        return input.length + (allSequences ? " sequences" : " documents");
    }

    /**
     * The output file is resolved in the working directory; when missing, required decides between
     * failing and returning an empty list.
     */
    private static List<AnnotatedPluginDocument> importOutputFile(File workingDirectory, WrapperPluginData.OutputSpec spec, boolean required, ProgressListener listener) throws DocumentOperationException {
        File outputFile = new File(workingDirectory, spec.filename);
        if(!outputFile.exists()) {
            if(required) {
                throw new DocumentOperationException("Output file " + outputFile.getAbsolutePath() + " did not exist.  Maybe the operation failed.");
            }
            else {
                return Collections.emptyList();
            }
        }
        try {
            List<AnnotatedPluginDocument> result;
            // "autoDetect" lets the platform pick an importer; any other format value names a
            // specific importer.
            if("autoDetect".equals(spec.format)) {
                result = PluginUtilities.importDocuments(outputFile, listener);
            }
            else {
                Element importerOptions = null;
                // Null or empty importer options mean the importer runs with null options.
                if(spec.importerOptions != null && !spec.importerOptions.isEmpty()) {
                    try {
                        importerOptions = StringUtilities.parseElement(spec.importerOptions);
                    } catch (JDOMException ignore) {
                        // Importer options that are not valid XML are ignored.
                    }
                }
                DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(spec.format);
                if(importer == null) {
                    throw new DocumentOperationException("Can't find importer '" + spec.format + "'. Is the required plugin installed?");
                }

                // Invalid bases in imported sequences are replaced instead of rejected.
                result = ImportUtilitiesImplementation.importDocuments(outputFile, importer, importerOptions, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, listener, true);
            }
            // Cancellation during import is reported as Canceled even though documents were read.
            if(listener.isCanceled()) throw new DocumentOperationException.Canceled();
            return result;
        }
        catch(IOException ex) {
            throw new DocumentOperationException(ex);
        }
        catch(DocumentImportException e) {
            // Import errors keep the importer's message and name the file that failed.
            throw new DocumentOperationException("Could not import " + outputFile + ": " + e.getMessage(), e);
        }
    }

    private static File createTempDirectory() throws DocumentOperationException {
        try {
            // Returns a new temporary directory; failure to create it fails the operation.
            return FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * The exporter must be available before anything is written; names of the created files are
     * returned in export order.
     */
    private static List<String> exportInputs(WrapperPluginData pluginData, File workingDirectory, ProgressListener listener, AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        List<String> result = new ArrayList<String>();
        DocumentFileExporter exporter = pluginData.getDocumentFileExporter();
        if(exporter == null) {
            throw new DocumentOperationException("Can't find exporter '" + pluginData.getFormat() + "'. Is the required plugin installed?");
        }

        // In per-sequence mode each sequence is wrapped in its own new document and written to
        // input1, input2, input3 and so on, each with the exporter's default extension.
        if(pluginData.isSeparateFilePerInputSequence()) {
            List<SequenceDocument> documentsAsSequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
            int inputNum = 1;
            for (SequenceDocument sequence : documentsAsSequences) {
                String filename = INPUT_NAME + inputNum;
                inputNum++;
                AnnotatedPluginDocument[] singleDocument = new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequence)};
                result.add(exportInput(pluginData, workingDirectory, filename, listener, singleDocument, exporter));
            }
        } else {
            // Otherwise all selected documents go into one file named "input" with the exporter's
            // default extension.
            result.add(exportInput(pluginData, workingDirectory, INPUT_NAME, listener, documents, exporter));
        }

        return result;
    }

    private static String exportInput(WrapperPluginData pluginData, File workingDirectory, String filename, ProgressListener listener, AnnotatedPluginDocument[] documents, DocumentFileExporter exporter) throws DocumentOperationException {
        // The extension comes from the exporter, so the file name depends on which exporter the
        // plugin uses.
        File inputFile = new File(workingDirectory, filename + exporter.getDefaultExtension());

        try {
            exporter.export(inputFile, documents, listener, pluginData.getExporterOptions());
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Only the file name is returned, since the command runs with the working directory as its
        // current directory.
        return inputFile.getName();
    }

    /**
     * Server use is allowed only when the plugin has a non-empty bundled Linux executable path;
     * other platforms' executables are not considered.
     */
    @Override
    public boolean canRunOnGeneiousServer() {
        String linuxExecutablePath = pluginData.getBundledExecutables().get(Utils.Platform.Linux);
        return linuxExecutablePath != null && !linuxExecutablePath.isEmpty();
    }
}
