/*
 * Packages a list of annotated documents for clipboard and drag-and-drop transfer, and carries out
 * the copy or move into a writable database. The constructors choose which data flavors to offer.
 * The two document-list flavors are always offered. Sequence-document and text flavors are added
 * when a sequence document is present, and a selection flavor when a selection is given or built.
 * getTransferData serves each flavor and checks document size once for the list flavor. copyTo and
 * copyToWithListener start a worker thread that runs copyDocuments. That method either copies
 * through DocumentCopier or, for a move out of a local folder that can move within the target,
 * moves documents in place, prompting on the event thread about name clashes. A move is marked by
 * setMoving(true) before the copy starts; the in-use counts it raises are released by
 * lostOwnership or by the copy thread.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.privateapi.SequenceSelectionTransfer;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * For transferring documents
 */
public class DocumentListTransferable implements ClipboardOwner, Transferable {

    /**
     * Its representation class is DocumentList, but getTransferData returns this transferable
     * itself for it, so receivers get the title, component and moving state as well as the
     * documents.
     */
    public static final DataFlavor annotatedDocumentFlavor = new DataFlavor(DocumentList.class, "AnnotatedDocumentList");

    /**
     * Only needed for moves: setMoving(true) rejects a null source, and copyDocuments removes
     * moved documents from it. The copy thread clears it once the transfer ends.
     */
    private DocumentList source;
    private boolean moving;
    /**
     * Can be swapped for an empty list by the size check in getTransferData, or set to null by the
     * copy thread after a transfer, so callers of getDocuments may see either.
     */
    private List<AnnotatedPluginDocument> documents;
    private final String title;
    private final Component component;
    /**
     * Built once by the five-argument constructor and never changed, so the supported set is fixed
     * for the life of the transferable.
     */
    private DataFlavor[] flavors;
    /**
     * Set by the copy thread after it finishes; from then on setMoving does nothing, so later
     * calls cannot adjust in-use counts again.
     */
    private boolean transferComplete = false;
    private boolean selectAfterTransfer = true;
    /**
     * Makes the size check in getTransferData run at most once, however many times the list flavor
     * is requested.
     */
    private boolean sizeChecked = false;
    private final SequenceSelectionTransfer.DocumentSelection sequenceSelection;
    private final SequenceDocument sequenceDocument;

    public DocumentListTransferable(List<AnnotatedPluginDocument> documents, String title, Component component) {
        this(documents, title, component, null);
    }

    public DocumentListTransferable(List<AnnotatedPluginDocument> documents, String title, Component component, SequenceSelectionTransfer.DocumentSelection sequenceSelection) {
        // A sequence document is derived only when the list holds exactly one document and it is a
        // sequence; for a list of three documents this passes null and no sequence flavors are
        // offered. getDocumentOrNull may itself yield null, which has the same effect.
        this(documents, title, component, sequenceSelection, (documents.size() == 1 && DocumentType.isSequence(documents.get(0))) ? (SequenceDocument) documents.get(0).getDocumentOrNull() : null);
    }
    public DocumentListTransferable(List<AnnotatedPluginDocument> documents, String title, Component component, SequenceSelectionTransfer.DocumentSelection sequenceSelection, SequenceDocument sequenceDocument) {
        this.documents = documents;
        this.title = title;
        this.component = component;
        // With no selection given, one is built that covers the whole sequence: for a 500-residue
        // document the interval on sequence index 0 runs from 0 to 500, keyed by the first
        // document's URN. documents must therefore be non-empty whenever sequenceDocument is
        // non-null.
        if(sequenceSelection == null && sequenceDocument != null) {
            SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(0, SequenceUtilities.getSequenceType(sequenceDocument), SequenceSelection.SequenceDocumentType.Sequence);
            SequenceSelection.SelectionInterval sequenceInterval = new SequenceSelection.SelectionInterval(sequenceIndex, 0, sequenceDocument.getSequenceLength());
            SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{sequenceInterval});
            sequenceSelection = new SequenceSelectionTransfer.DocumentSelection(documents.get(0).getURN(), selection);
        }
        this.sequenceSelection = sequenceSelection;
        this.sequenceDocument = sequenceDocument;

        List<DataFlavor> flavorList = new ArrayList<DataFlavor>();
        flavorList.add(annotatedDocumentFlavor);
        flavorList.add(GuiUtilities.DOCUMENT_LIST_FLAVOR);
        // The text and sequence-document flavors are offered only when a sequence document exists,
        // and the selection-transfer flavor only when a selection exists.
        if(sequenceDocument != null) {
            flavorList.add(EdtUtilities.SEQUENCE_DOCUMENT_FLAVOR);
            flavorList.add(DataFlavor.stringFlavor);
        }
        if(sequenceSelection != null) {
            flavorList.add(SequenceSelectionTransfer.FLAVOR);
        }
        flavors = flavorList.toArray(new DataFlavor[flavorList.size()]);
    }

    public DocumentListTransferable(DocumentList source, List<AnnotatedPluginDocument> documents, String title, Component component) {
        // Delegates with a null selection, so the sequence document and flavors are derived
        // exactly as in the three-argument form; the source is assigned afterwards because the
        // delegated constructor does not take it.
        this(documents, title, component, null);
        this.source = source;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public Component getComponent() {
        return component;
    }

    public void setMoving(boolean moving) {
        if(transferComplete) {
            return; // Transfer is already complete.  Don't do anything.
        }
        if(moving && source == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        if(this.moving == moving) {
            return; // Prevent multiple calls to setMoving from messing up inUseCount
        }

        this.moving = moving;
        // The cast assumes every element is an AnnotatedDocumentImplementation; any other element
        // type fails here with a ClassCastException. Each document's in-use count is raised when
        // moving becomes true and lowered when it becomes false, which is why repeated calls with
        // the same value must return early.
        for(AnnotatedDocumentImplementation doc : (List<AnnotatedDocumentImplementation>)(List)documents) {
            doc.adjustInUseCount(moving);
        }
    }

    public String getTitle() {
        return title;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Uses DataFlavor.equals, which compares MIME type and representation class, so a flavor
        // equal to an offered one is accepted even if it is a different instance.
        for(DataFlavor otherFlavor : flavors) {
            if(flavor.equals(otherFlavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(annotatedDocumentFlavor)) {
            // Finds the largest single-document estimate rather than the total: estimates of 5 and
            // 20 give maxSize 20. If that is too large to process, the list is replaced by an
            // empty one, so this and every later request for either list flavor yields no
            // documents.
            if(!sizeChecked) {
                sizeChecked = true;
                long maxSize = 0;
                for(AnnotatedPluginDocument doc : documents) {
                    maxSize = Math.max(maxSize, ((AnnotatedDocumentImplementation)doc).getDocumentSizeEstimate());
                }
                if(EdtUtilities.isTooLargeToProcess(maxSize, "copy these documents")) {
                    documents = new ArrayList<AnnotatedPluginDocument>();
                }
            }
            return this;
        } else if (flavor.equals(GuiUtilities.DOCUMENT_LIST_FLAVOR)) {
            return documents;
        } else if(flavor.equals(EdtUtilities.SEQUENCE_DOCUMENT_FLAVOR)) {
            return sequenceDocument;
        } else if(flavor.equals(DataFlavor.stringFlavor)) {
            // This flavor is offered only when sequenceDocument is non-null, so it is not null
            // here. The limit is read from preferences each time, defaulting to 10,000,000: a
            // sequence of length 12,000,000 returns the explanatory message as the text instead of
            // the residues.
            final String maxSeqLengthKey = "CopyToClipboard.maximumSequenceLengthToCopyAsText";
            int maxSeqLength = UserEditablePreferences.getIntSettingIfNotPresent(maxSeqLengthKey, 10000000);
            if(sequenceDocument.getSequenceLength() <= maxSeqLength) {
                return sequenceDocument.getSequenceString();
            } else {
                String error = "Large sequences can lock up Geneious if they are copied to the clipboard as text. This sequence has length ";
                error += StringUtilities.commaFormat(sequenceDocument.getSequenceLength()) + " which is larger than the threshold of ";
                error += StringUtilities.commaFormat(maxSeqLength) + " which you can configure from Preferences->General->Advanced->"+maxSeqLengthKey;

                return error;
            }
        } else if(flavor.equals(SequenceSelectionTransfer.FLAVOR)) {
            return sequenceSelection;
        }
        // Reached for any flavor not listed above, matching the Transferable contract for
        // unsupported flavors.
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public String toString() {
        return "DocumentListFlavour: "+documents.size();
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Ends any move first, so in-use counts raised by setMoving(true) are released when
        // another owner takes the clipboard; if the copy thread already finished, this call does
        // nothing.
        setMoving(false);
        // Only the first document is consulted; a list cleared by a completed transfer or emptied
        // by the size check has nothing to release.
        if(documents == null || isEmpty() || !isInLocalRepository()) {
            return;
        }
        // Passes the string form of every document URN; isInLocalRepository has only checked the
        // first document.
        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getDocumentUrns());
    }

    public void copyTo(WritableDatabaseService targetDatabase, DocumentImporter.DuplicateNamePolicy duplicateHandling) {
        // Delegates with a listener that ignores the completion call, so both entry points share
        // the same threaded copy.
        copyToWithListener(targetDatabase, duplicateHandling, new SimpleListener() {
            @Override
            public void objectChanged() {
                // Do nothing
            }
        });
    }

    /**
     *
     * @param targetListener will be called when transfer is complete
     */
    public void copyToWithListener(final WritableDatabaseService targetDatabase, final DocumentImporter.DuplicateNamePolicy duplicateHandling, final SimpleListener targetListener) {
        // The copy runs off the calling thread; prompts inside copyDocuments are sent to the event
        // thread and block this thread until answered.
        Thread asyncCopyThread = new Thread("Transfer documents to " + targetDatabase.getName()) {
            public void run() {
                try {
                    // The listener is notified in the finally block even if copyDocuments throws,
                    // but the cleanup below runs only when copyDocuments returns normally,
                    // including its early returns on cancel.
                    copyDocuments(targetDatabase, duplicateHandling);
                } finally {
                    targetListener.objectChanged();
                }

                // setMoving(false) must come before transferComplete is set, because setMoving
                // ignores every call once the transfer is complete and the in-use counts would
                // never be released.
                setMoving(false);
                transferComplete = true;
                source = null;
                if(isSelectAfterTransfer()) {
                    documents = null;
                }
            }
        };
        asyncCopyThread.start();
    }

    private void copyDocuments(final WritableDatabaseService targetDatabase, DocumentImporter.DuplicateNamePolicy duplicateHandling) {
        // Snapshot of the move flag taken at the start; it also picks the branch below and decides
        // whether copied documents are removed from the source.
        String title = moving ? "Moving documents" : "Copying documents";
        final ProgressFrame progressFrame = new ProgressFrame(title, title);
        progressFrame.setCancelButtonLabel("Stop");

        LocalFolderDocumentList localFolder = null;
        if(source instanceof LocalFolderDocumentList) {
            localFolder = (LocalFolderDocumentList)source;
        }
        final Multimap<String, AnnotatedPluginDocument> existingDocumentsByName = ArrayListMultimap.create();
        // Unless duplicates are ignored, every document already in the target is loaded and
        // grouped by name, so clashes can be found before anything is written.
        if(duplicateHandling != DocumentImporter.DuplicateNamePolicy.noAction) {
            try {
                targetDatabase.retrieve(Query.Factory.createBrowseQuery(), new RetrieveCallback() {
                    @Override
                    protected boolean _isCanceled() {
                        return progressFrame.isCanceled();
                    }

                    @Override
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        // A browse of a writable database is expected to yield only annotated
                        // documents; a bare plugin document is rejected.
                        throw new UnsupportedOperationException("Can't add a PluginDocument");
                    }

                    @Override
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        existingDocumentsByName.put(document.getName(), document);
                    }
                }, new URN[0]);
            }
            catch (DatabaseServiceException e) {
                // A cancelled browse ends the whole transfer silently. Any other failure is
                // logged, unless the target is shutting down, and the transfer goes on with
                // whatever names were collected.
                if(e instanceof DocumentRetrievalCanceledException) {
                    return;
                }
                if(!targetDatabase.hasShutdownOrStartedShuttingDown()) {
                    ErrorLogger.logError("Failed to load contents of destination folder", e);
                }
            }
        }

        Set<String> namesToImport = new HashSet<String>();
        for(AnnotatedPluginDocument sourceDocument : documents) {
            namesToImport.add(sourceDocument.getName());
        }
        int size = documents.size();
        final AtomicReference<ReplacePolicy> replacePolicyAtomicReference = new AtomicReference<ReplacePolicy>(null);
        // The copy path is taken unless this is a move out of a local folder that can move within
        // the target; only that case moves documents in place.
        if(!moving || localFolder == null || !localFolder.canMoveWithin(targetDatabase)) {
            // Add New Documents

            Set<AnnotatedPluginDocument> docsToSkip = new HashSet<AnnotatedPluginDocument>();
            Map<AnnotatedPluginDocument, AnnotatedPluginDocument> docsToReplace = new HashMap<AnnotatedPluginDocument, AnnotatedPluginDocument>();
            Set<AnnotatedPluginDocument> docsToCopy = new HashSet<AnnotatedPluginDocument>();
            Set<String> duplicatedNames = new HashSet<String>();
            boolean fileCopied = false;
            try {
                for(int i = 0; i < size; i++) {
                    final AnnotatedPluginDocument sourceDocument = documents.get(i);
                    AnnotatedPluginDocument existingDoc = null;
                    if(existingDocumentsByName.containsKey(sourceDocument.getName())) {
                        Collection<AnnotatedPluginDocument> dupes = existingDocumentsByName.get(sourceDocument.getName());
                        // Only a name held by exactly one target document is a prompt candidate. A
                        // name held by two or more goes into duplicatedNames and the document is
                        // copied without asking.
                        if(dupes.size() == 1) {
                            existingDoc = dupes.iterator().next();
                        }
                        else if(dupes.size() > 1) {
                            duplicatedNames.add(sourceDocument.getName());
                        }
                    }
                    if(duplicateHandling == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existingDoc != null) {
                        // Prompts on the first clash, and again on each later clash unless the
                        // previous answer was marked to apply to all. The apply-to-all dialog is
                        // offered only when more than one document is being transferred.
                        if(replacePolicyAtomicReference.get() == null || !replacePolicyAtomicReference.get().isRepeat()) {
                            ThreadUtilities.invokeNowOrWait(new Runnable() {public void run() {
                                replacePolicyAtomicReference.set(promptForReplace(sourceDocument, documents.size() > 1));
                            }});
                            // Cancel completes the progress frame and abandons the transfer before
                            // any document is removed or copied.
                            if(replacePolicyAtomicReference.get() == ReplacePolicy.CANCEL) {
                                progressFrame.setComplete();
                                return;
                            }
                        }
                        if(replacePolicyAtomicReference.get() == ReplacePolicy.REPLACE) {
                            docsToReplace.put(sourceDocument, existingDoc);
                            docsToCopy.add(sourceDocument);
                            // Recording the incoming document under the same name means a later
                            // document in the batch with that name finds two entries and is copied
                            // without a prompt.
                            existingDocumentsByName.put(sourceDocument.getName(), sourceDocument);
                        }
                        else if(replacePolicyAtomicReference.get() == ReplacePolicy.KEEP_SAME_NAME) {
                            // Marking the name as duplicated makes the preparation loop drop it
                            // from the existing-name set handed to the copier.
                            duplicatedNames.add(existingDoc.getName());
                            existingDocumentsByName.put(sourceDocument.getName(), sourceDocument);
                            docsToCopy.add(sourceDocument);

                        }
                        else {
                            // Any other answer leaves the document out of the copy and, when
                            // moving, also keeps it in the source.
                            docsToSkip.add(sourceDocument);
                        }
                    }
                    else {
                        docsToCopy.add(sourceDocument);
                    }
                }

                List<AnnotatedPluginDocument> docsActuallyCopied = new ArrayList<AnnotatedPluginDocument>();
                // Progress is weighted 1 to 9, so preparation fills the first tenth of the bar and
                // the copy the rest; preparation is split evenly, one subtask per document.
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progressFrame, new double[]{1.0, 9.0});
                CompositeProgressListener individualProgress = new CompositeProgressListener(compositeProgress, size);
                compositeProgress.beginSubtask("Preparing to copy");
                for(int i = 0; i < size; i++) {
                    individualProgress.beginSubtask("Preparing to copy document " + (i+1) + " of " + size);
                    if(individualProgress.isCanceled()) {
                        return;
                    }
                    AnnotatedPluginDocument sourceDocument = documents.get(i);
                    if(docsToSkip.contains(sourceDocument)) {
                        continue;
                    }
                    if(docsToReplace.containsKey(sourceDocument)) {
                        AnnotatedPluginDocument existingToReplace = docsToReplace.get(sourceDocument);
                        // The name is dropped from the map before the target document is deleted,
                        // so the copier is not told about a name that will no longer exist.
                        existingDocumentsByName.removeAll(existingToReplace.getName());
                        targetDatabase.removeDocument(existingToReplace, individualProgress);
                        if(individualProgress.isCanceled()) {
                            return;
                        }
                    }
                    else if(duplicatedNames.contains(sourceDocument.getName())) {
                        // Removing the key through the keySet iterator drops every entry under
                        // this name, so the set passed to setExistingNames no longer lists it.
                        for(Iterator<String> it = existingDocumentsByName.keySet().iterator(); it.hasNext();) {
                            String s = it.next();
                            if(s.equals(sourceDocument.getName())) {
                                it.remove();
                            }
                        }
                    }

                    docsActuallyCopied.add(sourceDocument);
                }
                compositeProgress.beginSubtask("");
                DocumentCopier.Options copyOptions = new DocumentCopier.Options();
                copyOptions.setProgressListener(compositeProgress);
                // Passes a live view of the map's keys, which reflects the removals made in the
                // loop above.
                copyOptions.setExistingNames(existingDocumentsByName.keySet());

                List<AnnotatedPluginDocument> copiedDocs = DocumentCopier.copyDocuments(docsActuallyCopied, targetDatabase, copyOptions);

                if(!isSelectAfterTransfer()) {
                    selectDocuments(copiedDocs);
                }
                fileCopied = true;
            }
            catch(DatabaseServiceException e) {
                // A database failure after the user pressed Stop ends quietly; otherwise it is
                // logged and the method still completes the progress frame below.
                if(progressFrame.isCanceled()) {
                    return;
                }
                ErrorLogger.logError("Failed to import documents", e);
            }
            progressFrame.setComplete();
            // docsToCopy excludes skipped documents, so only documents that went to the copier are
            // removed from the source, and only when the copy call returned without throwing.
            if(moving && fileCopied) {
                source.removeAll(docsToCopy);
            }
        }
        else {
            // Move Documents (same database)

            List<AnnotatedPluginDocument> docsToRemove = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> docsToReplace = new ArrayList<AnnotatedPluginDocument>();
            for(int i = 0; i < size; i++) {
                final AnnotatedPluginDocument sourceDocument = documents.get(i);
                AnnotatedPluginDocument existingDoc = null;
                if(existingDocumentsByName.containsKey(sourceDocument.getName())) {
                    Collection<AnnotatedPluginDocument> dupes = existingDocumentsByName.get(sourceDocument.getName());
                    if(dupes.size() == 1) {
                        existingDoc = dupes.iterator().next();
                    }
                    // Within one database the browse can return the very document being moved; a
                    // name match with itself is not a clash.
                    if(existingDoc == sourceDocument) {
                        existingDoc = null;
                    }
                }
                if(duplicateHandling == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existingDoc != null) {
                    if(replacePolicyAtomicReference.get() == null || !replacePolicyAtomicReference.get().isRepeat()) {
                        ThreadUtilities.invokeNowOrWait(new Runnable() {public void run() {
                            replacePolicyAtomicReference.set(promptForReplace(sourceDocument, documents.size() > 1));
                        }});
                        if(replacePolicyAtomicReference.get() == ReplacePolicy.CANCEL) {
                            progressFrame.setComplete();
                            return;
                        }
                    }
                    if(replacePolicyAtomicReference.get() == ReplacePolicy.REPLACE) {
                        docsToReplace.add(existingDoc);
                        existingDocumentsByName.put(sourceDocument.getName(), sourceDocument);
                    }
                    else if(replacePolicyAtomicReference.get() == ReplacePolicy.KEEP_SAME_NAME) {
                        existingDocumentsByName.put(sourceDocument.getName(), sourceDocument);

                    }
                    else {
                        // Declined documents are left out of the move and stay in their current
                        // folder.
                        docsToRemove.add(sourceDocument);
                    }
                }
            }
            // Each clash marked for replacement is deleted before the move. A failure is logged
            // and the loop carries on, while Stop ends the transfer before the move.
            for(AnnotatedPluginDocument existingToReplace : docsToReplace) {
                try {
                    targetDatabase.removeDocument(existingToReplace, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    ErrorLogger.logError("Failed to replace document", e);
                }
                if(progressFrame.isCanceled()) {
                    return;
                }
            }
            // Moves all transferred documents except those the user declined; documents with a
            // name held by several target documents were never prompted for and are moved.
            List<AnnotatedPluginDocument> moved = new ArrayList<AnnotatedPluginDocument>(documents);
            moved.removeAll(docsToRemove);
            try {
                // A failed move is logged but does not stop the progress frame from being
                // completed below.
                localFolder.moveDocuments(moved,targetDatabase, progressFrame);
            } catch (DatabaseServiceException e) {
                ErrorLogger.logError("Failed to update Local Documents", e);
            }
            if(progressFrame.isCanceled()) {
                return;
            }
            if(!isSelectAfterTransfer()) {
                selectDocuments(moved);
            }
            progressFrame.setComplete();
        }
    }

    private static void selectDocuments(List<? extends AnnotatedPluginDocument> documents) {
        // Only URNs are passed on, so selection works from document identity rather than from the
        // document objects.
        List<URN> importedUrns = new ArrayList<URN>();
        for(AnnotatedPluginDocument document : documents) {
            importedUrns.add(document.getURN());
        }
        DocumentUtilities.selectDocuments(importedUrns);
    }

    public boolean isSameDatabase(WritableDatabaseService targetDatabase) {
        // Two databases count as the same when both are local or when their roots share a unique
        // ID. Any document from a non-writable database makes the result false, and an empty list
        // gives true.
        for(AnnotatedPluginDocument document : documents) {
            DatabaseService source = document.getDatabase();
            if(!(source instanceof WritableDatabaseService)) {
                return false;
            }
            WritableDatabaseService db = (WritableDatabaseService) source;
            if(
                    (!db.isLocal() || !targetDatabase.isLocal())
                    && !db.getDatabaseRoot().getUniqueID().equals(targetDatabase.getDatabaseRoot().getUniqueID()))
            {
                return false;
            }
        }
        return true;
    }

    public void setSelectAfterTransfer(boolean selectAfterTransfer) {
        this.selectAfterTransfer = selectAfterTransfer;
    }


    public boolean isSelectAfterTransfer() {
        return selectAfterTransfer;
    }

    public String[] getDocumentUrns() {
        // Gives the string form of each URN, in list order; a null list after a completed transfer
        // would fail here.
        String[] documentUrns = new String[documents.size()];
        for (int i = 0; i < documents.size(); i++) {
            documentUrns[i] = documents.get(i).getURN().toString();
        }
        return documentUrns;
    }

    public boolean isInLocalRepository() {
        // Judges the whole list by its first document and throws on an empty list, so callers
        // check isEmpty first, as lostOwnership does.
        return documents.get(0).isInLocalRepository();
    }

    public boolean isEmpty() {
        return documents.size() == 0;
    }

    private static ReplacePolicy promptForReplace(AnnotatedPluginDocument sourceDocument, boolean displayApplyToAllDialog) {
        // Both actions return true from performed; only the identity of the returned button tells
        // the answers apart.
        Dialogs.DialogAction keepBoth = new Dialogs.DialogAction("Keep Both") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogAction replace = new Dialogs.DialogAction("Replace") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {keepBoth, replace, Dialogs.CANCEL},
                "Duplicates found",
                null, Dialogs.DialogIcon.WARNING);

        String message = String.format("<html>A document named <b>%1$s</b> already exists in this folder.<br><br>Do you want to replace it?</html>", sourceDocument.getName());

        Object selectedOption;
        boolean repeat = false;
        // The apply-to-all variant returns both the button and the checkbox state; the plain
        // dialog returns just the button, so repeat stays false.
        if (displayApplyToAllDialog) {
            Dialogs.Result result = Dialogs.showApplyToAllDialog(options, message);
            selectedOption = result.button;
            repeat = result.applyToAll;
        } else {
            selectedOption = Dialogs.showDialog(options, message, null);
        }

        // The chosen answer and its repeat flag are returned on a shared enum constant; the flag
        // is stored on the constant itself and is overwritten on each prompt.
        if(selectedOption.equals(keepBoth)) {
            ReplacePolicy policy = ReplacePolicy.KEEP_SAME_NAME;
            policy.setRepeat(repeat);
            return policy;
        }
        else if(selectedOption.equals(replace)) {
            ReplacePolicy policy = ReplacePolicy.REPLACE;
            policy.setRepeat(repeat);
            return policy;
        }
        else if(selectedOption.equals(Dialogs.CANCEL)) {
            ReplacePolicy policy = ReplacePolicy.CANCEL;
            policy.setRepeat(repeat);
            return policy;
        }
        else {
            // Any result other than the three offered buttons is treated as an error instead of
            // being mapped to a policy.
            throw new IllegalStateException("Dialogs returned funny result: "+selectedOption);
        }
    }

    /**
     * Answers to the duplicate-name prompt; every constant starts with repeat false, and
     * promptForReplace sets it each time it returns a constant.
     */
    private enum ReplacePolicy {
        REPLACE(false),
        KEEP_SAME_NAME(false),
        MAKE_NAME_UNIQUE(false),
        CANCEL(false);

        /**
         * Tells copyDocuments whether to reuse this answer for later clashes instead of prompting
         * again.
         */
        private boolean repeat;
        ReplacePolicy(boolean repeat) {
            this.repeat = repeat;
        }

        boolean isRepeat() {
            return repeat;
        }

        void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }
    }
}
