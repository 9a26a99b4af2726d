package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Collects the sequences an import reads and stores them, once all files of the import are read,
 * either as one document per sequence or as one sequence list.
 */
public abstract class ImportSettings {

    /**
     * From this many sequences on, a list is made without asking.
     */
    static final int LIST_RECOMMENDED_COUNT = 500;

    private static final String AS_LIST = "Store in a List";
    private static final String SEPARATELY = "Store Separately";

    public enum CreateSequenceListAction {
        /** Ask for every import (headless: a list from LIST_RECOMMENDED_COUNT sequences on). */
        AskUser,
        /** Ask once and keep the answer until finishImport. */
        AskUserOnce,
        /** Don't ask: a list from LIST_RECOMMENDED_COUNT sequences on, else separate documents. */
        CreateSequenceList
    }

    /**
     * Makes and stores the document for one sequence or list; null when it was not stored.
     */
    public interface DocumentCreator {
        AnnotatedPluginDocument createDocument(PluginDocument sourceDocument, DocumentNote sourceNote, ProgressListener progressListener);
    }

    /**
     * The AskUserOnce answer (true = list), kept until finishImport.
     */
    private static Boolean askOnceChoice = null;

    private final CreateSequenceListAction createSequenceListAction;
    private final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();

    protected ImportSettings(CreateSequenceListAction createSequenceListAction) {
        this.createSequenceListAction = createSequenceListAction;
    }

    /**
     * Forgets the AskUserOnce answer at the end of an import.
     */
    public static synchronized void finishImport() {
        askOnceChoice = null;
    }

    public void addSequence(SequenceDocument sequence) throws DocumentOperationException {
        sequences.add(sequence);
    }

    /**
     * An importer that reads a file twice may announce each nucleotide sequence name on its first
     * pass; the sequences themselves come later through addSequence.
     * @return true: go on importing
     */
    public boolean addNucleotideSequenceName(String name) throws DocumentOperationException {
        return true;
    }

    /**
     * @return the number of sequences read and not stored yet
     */
    public int getImportedSequenceCount() {
        return sequences.size();
    }

    public void discardSequences() {
        sequences.clear();
    }

    /**
     * The question shown when asking how to store the sequences.
     */
    protected abstract String createStorageMessage(int sequenceCount);

    /**
     * The note naming the source files of all sequences held.
     */
    protected abstract DocumentNote createSourceNote();

    /**
     * Stores the sequences held.
     *
     * @param moreFilesToCome true keeps collecting (nothing is stored and null is returned)
     * @param multipleFilesListName the list name when the sequences come from several files
     * @param listName the list name for sequences of one file, null when they come from several
     * @return the stored documents, or null when storing was put off
     */
    protected List<AnnotatedPluginDocument> storeSequences(boolean moreFilesToCome, String multipleFilesListName, DocumentCreator documentCreator, DocumentNote sourceNote,
                                                           ProgressListener progressListener, String listName) throws DocumentOperationException {
        if (moreFilesToCome) {
            return null;
        }
        if (sequences.isEmpty()) {
            return Collections.emptyList();
        }
        DocumentNote note = listName == null ? createSourceNote() : sourceNote;
        List<AnnotatedPluginDocument> stored = new ArrayList<AnnotatedPluginDocument>();
        if (sequences.size() > 1 && storeAsList()) {
            DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(sequences, progressListener);
            list.setName(listName != null ? listName : multipleFilesListName);
            AnnotatedPluginDocument document = documentCreator.createDocument(list, note, progressListener);
            if (document != null) {
                stored.add(document);
            }
        } else {
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, sequences.size());
            for (SequenceDocument sequence : sequences) {
                progress.beginSubtask();
                AnnotatedPluginDocument document = documentCreator.createDocument((PluginDocument) sequence, note, progress);
                if (document != null) {
                    stored.add(document);
                }
            }
        }
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        sequences.clear();
        return stored;
    }

    /**
     * @throws DocumentOperationException.Canceled when the user cancels the question
     */
    private boolean storeAsList() throws DocumentOperationException {
        boolean recommended = sequences.size() >= LIST_RECOMMENDED_COUNT;
        if (createSequenceListAction == CreateSequenceListAction.CreateSequenceList || Geneious.isHeadless()) {
            return recommended;
        }
        synchronized (ImportSettings.class) {
            if (createSequenceListAction == CreateSequenceListAction.AskUserOnce && askOnceChoice != null) {
                return askOnceChoice;
            }
            final Object[] buttons = recommended ? new Object[]{AS_LIST, SEPARATELY, Dialogs.CANCEL} : new Object[]{SEPARATELY, AS_LIST, Dialogs.CANCEL};
            final String message = "<html>" + createStorageMessage(sequences.size()) + "</html>";
            final AtomicReference<Object> answerHolder = new AtomicReference<Object>();
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    answerHolder.set(Dialogs.showDialog(new Dialogs.DialogOptions(buttons, "Store Sequences", null), message));
                }
            });
            Object answer = answerHolder.get();
            if (answer == null || answer.equals(Dialogs.CANCEL)) {
                throw new DocumentOperationException.Canceled();
            }
            boolean asList = answer.equals(AS_LIST);
            if (createSequenceListAction == CreateSequenceListAction.AskUserOnce) {
                askOnceChoice = asList;
            }
            return asList;
        }
    }
}
