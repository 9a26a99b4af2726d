/*
 * Holds everything one run of a document operation needs, including the destination folder, the
 * selected documents, the local documents named in the options, the options themselves, the
 * sequence selection and the remote service, and saves each document the operation produces. Each
 * saved document gets a unique name, a history entry, an operation-category method value and a
 * link to an operation record document. The record sits in a hidden folder of the destination's
 * database and collects the URNs of the saved outputs until saveOperationRecord finishes it or
 * deletes it. The constructor creates the record, addDocument fills it, and
 * stopCreatingOperationRecords, clearOperationRecord or setOptionsForActivelyLinkedDescendants
 * close it. toXML and fromXML let a run be stored and rebuilt, with fromXML recreating the options
 * from the operation and then restoring their values.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.RemoteJobIds;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.EdtUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Implements the operation callback, so addDocument is the path by which generated documents are
 * saved, and XMLSerializable lets a paused or remote run be written out and restored.
 */
public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable {
    /**
     * Folder given at construction. setSubFolder resolves every subfolder against it and goes back
     * to it when called with null.
     */
    private WritableDatabaseService originalDestination;

    /**
     * Folder addDocument saves into. It is swapped for a subfolder by setSubFolder, and set to
     * null when found deleted. While it is null, createOperationRecord does nothing.
     */
    private WritableDatabaseService currentDestination;

    /**
     * Set only by fromXML. addDocument uses it to look the destination service up again when
     * currentDestination is null.
     */
    private String destinationId;

    /**
     * Maps a legal folder name asked for in setSubFolder to the name of the folder actually
     * created, so a repeat request reuses that folder. removeEmptySubfolders walks its values.
     */
    private Map<String, String> subfolderNames = new HashMap<String, String>();

    private DocumentOperation operation;

    /**
     * selectedDocuments is what the user picked. inputDocuments also holds local documents
     * referenced by DocumentSelectionOptions, de-duplicated, and it feeds both the history entry
     * and the operation record.
     */
    private List<AnnotatedPluginDocument> selectedDocuments;
    private List<AnnotatedPluginDocument> inputDocuments;

    private Options options;

    private SequenceSelection selection;

    private ProgressFrame progressFrame;

    /**
     * Only documents saved with isComponent false. resultDocuments below also holds components and
     * is guarded by its own lock.
     */
    private List<AnnotatedPluginDocument> createdDocuments = new ArrayList<AnnotatedPluginDocument>();

    /**
     * All documents saved by addDocument, including components.
     */
    private final List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();

    /**
     * Job id already passed through RemoteJobIds.encode together with the remote service.
     */
    private String remoteJobId;
    private GeneiousRemoteService remoteService;

    /**
     * URN of the ReferenceDocument in the source database's hidden folder. It is null until
     * createReferenceDocument succeeds and again after deleteReferenceDocument.
     */
    URN referenceDocumentUrn;

    /**
     * Passed to DocumentSaver.saveDocuments. Creating a new subfolder turns it off for the rest of
     * the run.
     */
    private boolean markUnselectedDocumentsUnread = true;

    /**
     * Saved record and its loaded document. createOperationRecord sets both, and
     * removeOperationRecordDocument and saveOperationRecord clear both, so they are either both
     * set or both null.
     */
    private AnnotatedPluginDocument operationRecordDocument;
    private OperationRecordDocument operationRecord;
    private static final String REMOTE_JOB_ID_KEY = "remoteJobId";
    private static final String REMOTE_SERVICE_UNIQUE_ID_KEY = "geneiousRemoteServiceUniqueId";
    private static final String RESULT_DOCUMENTS_URNS_KEY = "resultDocumentsUrns";
    /**
     * Hidden folder the current record was saved into. removeOperationRecordDocument deletes the
     * record from here.
     */
    private WritableDatabaseService descendantsFolder;

    /**
     * When false, parent documents are not linked to the saved operation record.
     */
    private boolean linkDescendantOperationRecords = true;

    /**
     * Whether the constructor creates an operation record document.
     */
    public static boolean createOperationRecords = true;
    /**
     * Operation id for which addDocument keeps the generated document's name as given instead of
     * making it unique in the destination.
     */
    public static final String CONVERT_TO_OLIGO_ID = "com.nordedex.plugins.primerDesign.ConvertToOligo";

    /**
     * A document generator must have a destination. The operation record is created here, so the
     * destination's database must be writable when the callback is constructed.
     */
    public OperationManagerCallbackImplementation(WritableDatabaseService destination, DocumentOperation operation, List<AnnotatedPluginDocument> selectedDocuments,
                                                  Options options, SequenceSelection selection, GeneiousRemoteService remoteService) throws DatabaseServiceException {
        if (operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }
        currentDestination = destination;
        originalDestination = destination;
        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        // Uses the options parameter, so it does not depend on the field assigned on the next
        // line.
        this.inputDocuments = collectInputDocuments(selectedDocuments, options);
        this.options = options;
        this.selection = selection;
        this.remoteService = remoteService;

        // The first record lists the input documents and no outputs and has no options XML.
        // addDocument appends outputs to it as they are saved.
        if (createOperationRecords) {
            createOperationRecord(null, inputDocuments, Collections.<AnnotatedPluginDocument>emptyList(), null);
        }
    }

    /**
     * Selected documents come first in their own order, followed by option documents not already
     * present. For example, selected [A, B] and option documents [B, C] give [A, B, C].
     */
    private static List<AnnotatedPluginDocument> collectInputDocuments(List<AnnotatedPluginDocument> selectedDocuments, Options options) {
        List<AnnotatedPluginDocument> optionDocuments = collectOptionDocuments(options);
        Set<AnnotatedPluginDocument> inputSet = new LinkedHashSet<AnnotatedPluginDocument>(selectedDocuments);
        inputSet.addAll(optionDocuments);
        return new ArrayList<>(inputSet);
    }

    /**
     * The LinkedHashSet drops a document referenced by more than one option while keeping
     * first-seen order.
     */
    private static List<AnnotatedPluginDocument> collectOptionDocuments(Options options) {
        Set<AnnotatedPluginDocument> documents = new LinkedHashSet<AnnotatedPluginDocument>();
        addOptionDocuments(documents, options);
        return new ArrayList<AnnotatedPluginDocument>(documents);
    }

    /**
     * Walks the options tree depth-first: the direct options first, then every child Options, then
     * every value of each MultipleOptions. Null options add nothing.
     */
    private static void addOptionDocuments(Set<AnnotatedPluginDocument> documents, Options options) {
        if (options == null) {
            return;
        }

        for (Options.Option<?, ?> option : options.getOptions()) {
            if (option instanceof DocumentSelectionOption) {
                for (AnnotatedPluginDocument document : ((DocumentSelectionOption)option).getDocuments()) {
                    // Only documents already in the local repository are kept, because their URNs
                    // go into the history and the operation record.
                    if (document.isInLocalRepository()) {
                        documents.add(document);
                    }
                }
            }
        }

        Map<String, Options> childOptions = options.getChildOptions();
        for (Options child : childOptions.values()) {
            addOptionDocuments(documents, child);
        }

        List<Options.MultipleOptions> multipleOptionsList = options.getMultipleOptions();
        for (Options.MultipleOptions multipleOptions : multipleOptionsList) {
            for (Options child : multipleOptions.getValues()) {
                addOptionDocuments(documents, child);
            }
        }
    }

    /**
     * Builds a record from the given inputs and outputs, saves a copy in the hidden
     * "parentDescendants" folder of the destination's database root, and keeps the saved copy. It
     * does nothing without a destination.
     */
    private void createOperationRecord(Element optionsXML, List<AnnotatedPluginDocument> inDocs, List<AnnotatedPluginDocument> outDocs, String opId) throws DatabaseServiceException {
        if(currentDestination == null) {
            return;
        }

        DocumentOperation operation = this.operation;
        // For a category operation, the id recorded with options XML is that of the operation
        // chosen in its options. The short form on the next branch records this.operation's id.
        if(options instanceof OperationCategoryManager.CategoryOptions) {
             operation = ((OperationCategoryManager.CategoryOptions)options).getSelectedOperation();
        }
        List<URN> inUrns = toUrns(inDocs);
        List<URN> outUrns = toUrns(outDocs);
        operationRecord = optionsXML != null ?
                new OperationRecordDocument(inUrns, outUrns, operation.getUniqueId(), opId, System.currentTimeMillis(), optionsXML) :
                new OperationRecordDocument(inUrns, this.operation.getUniqueId(), System.currentTimeMillis());
        descendantsFolder = currentDestination.getDatabaseRoot().getHiddenFolder("parentDescendants", true);
        operationRecordDocument = descendantsFolder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(operationRecord), ProgressListener.EMPTY);
        // The saved copy is reloaded so that later addOutputDocument calls change the document
        // belonging to operationRecordDocument, which saveOperationRecord then saves.
        operationRecord = (OperationRecordDocument)operationRecordDocument.getDocumentOrThrow(DatabaseServiceException.class);
    }

    private List<URN> toUrns(List<AnnotatedPluginDocument> docs) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument doc : docs) {
            urns.add(doc.getURN());
        }
        return urns;
    }

    /**
     * Saves a ReferenceDocument listing the input document URNs in a hidden folder of the source
     * database. A database failure is only logged and leaves referenceDocumentUrn null, so
     * setResumableState tries again on its next call.
     */
    private void createReferenceDocument() {
        try {
            List<URN> selectedDocumentUrns = new ArrayList<URN>();

            // The guard checks selectedDocuments, but the URNs are taken from inputDocuments, so
            // option-referenced documents are included too.
            if (selectedDocuments != null && selectedDocuments.size() > 0) {
                for (AnnotatedPluginDocument doc : inputDocuments) {
                    selectedDocumentUrns.add(doc.getURN());
                }
                ReferenceDocument referenceDocument = new ReferenceDocument(selectedDocumentUrns);

                WritableDatabaseService sourceDatabase = getSourceDatabase();
                WritableDatabaseService hidden = sourceDatabase.getHiddenFolder("OperationCallbackImplementation", true);
                AnnotatedPluginDocument refDocAPD = hidden.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(referenceDocument), ProgressListener.EMPTY);
                referenceDocumentUrn = refDocAPD.getURN();
            }
        } catch (DatabaseServiceException e) {
            ErrorLogger.logError("Geneious could not write to your database: "+e.getMessage(), e);
        }
    }

    /**
     * The root writable database of the first selected document. The default database is used when
     * nothing is selected.
     */
    public WritableDatabaseService getSourceDatabase() {
        if (selectedDocuments != null && selectedDocuments.size() > 0) {
            return getWritableRootDatabase(selectedDocuments.get(0));
        }
        return PrivateApi.getDefaultDatabase();
    }

    /**
     * Climbs parent services from the document's database while each parent is also writable, and
     * returns the topmost one. A document whose database is missing or not writable gets the
     * default database.
     */
    private static WritableDatabaseService getWritableRootDatabase(AnnotatedPluginDocument document) {
        DatabaseService database = document.getDatabase();
        if (database != null && database instanceof WritableDatabaseService) {
            WritableDatabaseService db = (WritableDatabaseService)database;
            while (true) {
                if (db == null) {
                    break;
                }

                GeneiousService parentService = db.getParentService();
                if (parentService == null || !(parentService instanceof WritableDatabaseService)) {
                    break;
                }

                db = (WritableDatabaseService)parentService;
            }
            return db;
        }
        return PrivateApi.getDefaultDatabase();
    }

    public void setProgressFrame(ProgressFrame progressFrame) {
        this.progressFrame = progressFrame;
    }

    @Override
    public ProgressFrame getProgressFrame() {
        return progressFrame;
    }

    @Override
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return selectedDocuments;
    }

    /**
     * Redirects addDocument to a child of the original destination. Null restores the original.
     * The name is first made file-legal with "_" as the replacement, then mapped through
     * subfolderNames to a folder this callback created earlier.
     */
    public void setSubFolder(String folderName) throws DatabaseServiceException {
        if (folderName == null) {
            this.currentDestination = originalDestination;
            return;
        }
        String legalName = FileUtilities.getLegalFileName(folderName, "_");
        String actualName = subfolderNames.get(legalName);
        if (actualName != null) {
            legalName = actualName;
        }

        WritableDatabaseService child = originalDestination.getChildService(legalName);
        // An existing child with the legal name is reused as it is and is not recorded in
        // subfolderNames, so removeEmptySubfolders never removes it.
        if (child != null) {
            currentDestination = child;
        } else {
            // A new folder gets a name that is unique within the original destination. The GUI
            // service tree shows it in bold only when a display is present.
            String uniqueName = FileChooser.getUniqueFolderName(legalName, originalDestination, false);
            WritableDatabaseService newDestination = originalDestination.createChildFolder(uniqueName);
            if (!Geneious.isHeadless()) {
                ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
                frame.getServiceTree().boldifyService(newDestination);
            }

            currentDestination = newDestination;
            // The mapping uses the folder's real name, so the next call with the same name finds
            // it through getChildService.
            subfolderNames.put(legalName, currentDestination.getFolderName());
            markUnselectedDocumentsUnread = false;
        }
    }

    public void setMarkUnselectedDocumentsUnread(boolean markUnselectedDocumentsUnread) {
        this.markUnselectedDocumentsUnread = markUnselectedDocumentsUnread;
    }

    @Override
    public DocumentOperation getOperation() {
        return operation;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Creates the reference document the first time any resumable state is set. Later calls keep
     * the existing URN.
     */
    @Override
    public void setResumableState(Element resumableState) {
        super.setResumableState(resumableState);

        if (referenceDocumentUrn == null) {
            createReferenceDocument();
        }
    }

    public SequenceSelection getSelection() {
        return selection;
    }

    /**
     * Rebuilds the callback entirely from toXML output. No operation record is created on this
     * path.
     */
    public OperationManagerCallbackImplementation(Element xml) throws XMLSerializationException {
        fromXML(xml);
    }

    /**
     * Removes the reference document from its database when that database is writable. A failed
     * removal is only printed, and the URN is cleared in every case, so a second call does
     * nothing.
     */
    void deleteReferenceDocument() {
        if (referenceDocumentUrn == null) {
            return;
        }
        AnnotatedPluginDocument referenceDocument = DocumentUtilities.getDocumentByURN(referenceDocumentUrn);

        if (referenceDocument != null) {
            DatabaseService database = referenceDocument.getDatabase();
            if (database instanceof WritableDatabaseService) {
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService)database;
                try {
                    writableDatabaseService.removeDocument(referenceDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }

        }
        referenceDocumentUrn = null;
    }
    
    /**
     * Renames only documents not yet in the local repository. baseNames collects the names given
     * in this call, so two results in the same list are not given the same new name.
     */
    private static void makeNamesUnique(List<AnnotatedPluginDocument> results, WritableDatabaseService destination)
            throws DatabaseServiceException {
        Set<String> baseNames = new HashSet<String>();
        for (AnnotatedPluginDocument result : results) {
            if (!result.isInLocalRepository()) {
                String originalName = result.getName();
                String newName = DocumentUtilities.getUniqueNameForDocument(originalName, destination, baseNames);
                if (!newName.equals(originalName)) {
                    result.setName(newName);
                    baseNames.add(newName);
                }
            }
        }
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean isComponent, ProgressListener progressListener) throws DocumentOperationException {
        // The guards run in a fixed order: non-generator, then cancel, then null document, then
        // invalid document. A cancelled run therefore fails before the document is even checked.
        if (!operation.isDocumentGenerator()) {
            throw new IllegalStateException("The operation "+operation.getActionOptions().getName()+" is not a document generator.");
        }
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (doc == null) {
            throw new RuntimeException("The operation "+operation.getActionOptions().getName()+" generated a null document (not allowed).");
        }

        String invalidReason = doc.confirmDocumentValid();
        if (invalidReason != null) {
            throw new DocumentOperationException("The operation "+operation.getActionOptions().getName()+" generated an invalid document "+doc.getName()+" Reason: "+invalidReason);
        }

        boolean different_answer = false;
        // different_answer tells DocumentSaver.resolveDestination that a previously chosen folder
        // has gone. A folder that was not deleted leaves it false.
        if (currentDestination != null && currentDestination.isDeleted()) {
            currentDestination = null;
            different_answer = true;
        }

        if (currentDestination == null) {
            // After fromXML the destination may not have resolved, so the stored id is looked up
            // again here before the user is asked.
            if (destinationId != null) {
                currentDestination = getWritableService(destinationId);
            }
            if (currentDestination != null && currentDestination.isDeleted()) {
                currentDestination = null;
                different_answer = true;
            }
            if (currentDestination == null) {
                // If no folder can be found, DocumentSaver is asked for one. A null answer counts
                // as the user cancelling.
                currentDestination = DocumentSaver.resolveDestination(different_answer, null, "Could not find results folder for "+operation.getActionOptions().getToolbarName()+ " Operation", null);
                if (currentDestination == null) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }

        try {
            if (!operation.getUniqueId().equals(CONVERT_TO_OLIGO_ID)) {
                makeNamesUnique(Collections.singletonList(doc), currentDestination);
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        // Each saved document gets a history entry holding the option values, the input documents
        // (labelled "Input Document" or "Input Documents" by count), the operation id and its
        // toolbar name. An IOException here is only printed, and the document is still saved.
        try {
            DocumentHistory docHistory = doc.getDocumentHistory();
            DocumentHistoryEntryImplementation entry = docHistory.createDocumentHistoryEntry();
            if (options != null) {
                entry.setOptionsValues(options);
            }
            if (!inputDocuments.isEmpty()) {
                entry.setReferencedAnnotatedDocuments("Input Document"+(inputDocuments.size() > 1 ? "s" : ""), inputDocuments);
            }
            entry.addField("com.nordedex.operationUniqueId", "", operation.getUniqueId());
            entry.addField("description", "Operation:", operation.getActionOptions().getToolbarName());
            docHistory.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A document that already has a parent record keeps it. This callback's own record is
        // deleted instead, so no later document in the run is linked to a record.
        if (doc.getParentOperationRecord() != null) {
            removeOperationRecordDocument();
        }
        if (operationRecordDocument != null) {
            doc.setParentOperationRecord(operationRecordDocument.getURN());
        }

        //Record the operation's category method on the document
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        // Documents from operations in a category get the category's method field set to the
        // toolbar name of the operation that ran. For a CategoryOperation, that operation is the
        // one chosen in the options.
        if (category != null && category != GeneiousActionOptions.Category.None ) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            if(categoryOperation != null) {
                DocumentOperation realOperationRun = this.operation;

                if(this.operation instanceof OperationCategoryManager.CategoryOperation) {
                    realOperationRun = categoryOperation.getOperation(options);
                }

                doc.setFieldValue(categoryOperation.getMethodField(), realOperationRun.getActionOptions().getToolbarName());
            }
        }

        List<AnnotatedPluginDocument> toSearch = new ArrayList<AnnotatedPluginDocument>();
        // Saves the single document into the current destination. Documents the save sends back
        // for searching go into toSearch, which is not used afterwards.
        List<AnnotatedPluginDocument> returnDocs = DocumentSaver.saveDocuments(null, Arrays.asList(doc), currentDestination, false, markUnselectedDocumentsUnread, toSearch, true, progressListener, false);
        // When nothing is returned, the unsaved argument is returned and neither the record nor
        // the result lists change.
        if (returnDocs != null && returnDocs.size() > 0) {
            assert(returnDocs.size() == 1);
            doc = returnDocs.get(0);
            if (operationRecordDocument != null) {
                operationRecord.addOutputDocument(doc.getURN());
            }
            if (!isComponent) {
                createdDocuments.add(doc);
            }
            // resultDocuments is locked because getResultDocuments and toXML may read it while
            // documents are being added.
            synchronized(resultDocuments) {
                resultDocuments.add(doc);
            }
        }
        return doc;
    }

    /**
     * Finishes the current record, then starts a new one with the given inputs and outputs.
     * Options XML is stored only when history is enabled, and a database failure becomes a
     * DocumentOperationException.
     */
    public void setOptionsForActivelyLinkedDescendants(Element optionsXML, List<AnnotatedPluginDocument> inDocs, List<AnnotatedPluginDocument> outDocs, String opId) throws DocumentOperationException {
        saveOperationRecord();
        try {
            createOperationRecord(EdtUtilities.isHistoryEnabled() ? optionsXML : null, inDocs, outDocs, opId);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Can't create operation record document", e);
        }
    }

    public boolean isInterestedInParentDescendants() {
        return EdtUtilities.isHistoryEnabled();
    }

    /**
     * After the record is finished the record fields are null, so addDocument links no further
     * documents to a record.
     */
    public void stopCreatingOperationRecords() throws DocumentOperationException {
        saveOperationRecord();    
    }

    /**
     * Deletes the record from the hidden folder. The fields are cleared only after the removal
     * succeeds, so a failed removal leaves them set.
     */
    private void removeOperationRecordDocument() throws DocumentOperationException {
        if(operationRecordDocument == null) {
            return;
        }
        try {
            descendantsFolder.removeDocument(operationRecordDocument, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        operationRecordDocument = null;
        operationRecord = null;
    }

    /**
     * With hasOutputDoc true, every output still pointing at this record is unlinked and the
     * record is deleted, which makes the following saveOperationRecord do nothing. With false, the
     * record is simply finished.
     */
    public void clearOperationRecord(boolean hasOutputDoc) throws DocumentOperationException {
        if(hasOutputDoc) {
            if(operationRecord != null && operationRecordDocument != null) {
                List<URN> outputDocuments = operationRecord.getOutputDocuments();
                for(URN urn : outputDocuments) {
                    AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                    if(document != null && document.getParentOperationRecord() != null && document.getParentOperationRecord().equals(operationRecordDocument.getURN())) {
                        document.setParentOperationRecord(null);
                    }
                }
            }
            removeOperationRecordDocument();
        }
        saveOperationRecord();
    }

    /**
     * A record with no outputs is deleted. Otherwise it is marked finished, saved, and every
     * parent that exists and is not read-only gets a descendant link and is saved. Both fields are
     * cleared afterwards in either case.
     */
    private void saveOperationRecord() throws DocumentOperationException {
        if(operationRecordDocument == null) {
            return;
        }

        if(operationRecord.getOutputDocuments().isEmpty()) {
            removeOperationRecordDocument();
        } else {
            operationRecord.setFinishedAddingOutputDocuments();
            operationRecordDocument.saveDocument();

            //We can only do this now that we know that we have output documents.  If there are no output documents
            //then we won't have an operation record, so cannot add to the descendants field of the parent

            //Link the parents to this Operation Record.
            if (linkDescendantOperationRecords) {
                for (URN parentUrn : operationRecord.getParentDocuments()) {
                    AnnotatedPluginDocument parent = DocumentUtilities.getDocumentByURN(parentUrn);
                    if (parent == null || parent.isReadOnly()) {
                        continue;
                    }

                    parent.addDescendantOperationRecord(operationRecordDocument.getURN());
                    parent.save(false);
                }
            }
        }
        operationRecordDocument = null;
        operationRecord = null;
    }

    /**
     * Returns the live list of non-component documents, so callers see documents added later as
     * well.
     */
    public List<AnnotatedPluginDocument> getCreatedDocuments() {
        return createdDocuments;
    }

    /**
     * The copy is taken under the lock and then wrapped, so later additions and other threads do
     * not affect what the caller holds.
     */
    public List<AnnotatedPluginDocument> getResultDocuments() {
        synchronized(resultDocuments) {
            return Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(resultDocuments));
        }
    }

    /**
     * Writes each value fromXML reads back: destinations as service ids, selected and result
     * documents as URNs, the operation as its id, options as values only, and the selection under
     * the "selection" element. inputDocuments is not written and is rebuilt on load.
     */
    @Override
    public Element toXML() {
        Element root = new Element("operationCallback");
        root.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");

        if (remoteJobId != null) {
            root.addContent(new Element(REMOTE_JOB_ID_KEY).setText(remoteJobId));
        }

        if (currentDestination != null) {
            root.addContent(new Element("destination").setText(currentDestination.getUniqueID()));
        }
        if (originalDestination != null) {
            root.addContent(new Element("originalDestination").setText(originalDestination.getUniqueID()));
        }
        root.addContent(XMLSerializerImplementation.mapToXmlSafe("subfolderNames", subfolderNames));
        root.addContent(new Element("operation").setText(operation.getUniqueId()));
        Element resumableState = getResumableState();
        if (resumableState != null) {
            Element stateElement = new Element("resumableState");
            // The state is cloned because an Element can belong to only one parent and the
            // callback keeps its own copy.
            stateElement.addContent((Element)resumableState.clone());
            root.addContent(stateElement);
        }

        for (AnnotatedPluginDocument doc : selectedDocuments) {
            root.addContent(doc.getURN().toXML("selectedDocument"));
        }

        Element resultDocuments = new Element(RESULT_DOCUMENTS_URNS_KEY);
        for (AnnotatedPluginDocument doc : getResultDocuments()) {
            resultDocuments.addContent(doc.getURN().toXML("resultDocumentUrn"));
        }
        root.addContent(resultDocuments);

        if (referenceDocumentUrn != null) {
            root.addContent(referenceDocumentUrn.toXML("referenceDocument"));
        }

        if (options != null) {
            root.addContent(options.valuesToXML("options"));
        }

        // A selection that cannot be serialized makes toXML fail with a RuntimeException, since
        // toXML declares no checked exception.
        if (selection != null) {
            try {
                root.addContent(selectionToXml(selection));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        if(remoteService != null) {
            root.addContent(new Element(REMOTE_SERVICE_UNIQUE_ID_KEY).setText(remoteService.getUniqueID()));
        }

        return root;
    }

    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        // A missing attribute reads as true. Only the exact text "false" turns marking off.
        markUnselectedDocumentsUnread = !"false".equals(root.getAttributeValue("markUnselectedDocumentsUnread"));
        String operationUniqueId = root.getChildText("operation");
        this.remoteJobId = root.getChildText(REMOTE_JOB_ID_KEY);

        // The registry also holds category, annotation-generator and server operations; without a
        // display only the plugins' own operations are there to find.
        operation = OperationRegistry.getOperationById(operationUniqueId);
        if (operation == null) {
            operation = PluginUtilities.getDocumentOperation(operationUniqueId);
        }
        if (operation == null) {
            throw new XMLSerializationException("Could not find the document operation "+operationUniqueId+". Check that you have not disabled or uninstalled the plugin.");
        }
        // Either destination may resolve to null when its service is gone. destinationId is kept
        // so addDocument can try the lookup again.
        destinationId = root.getChildText("destination");
        currentDestination = getWritableService(destinationId);
        originalDestination = getWritableService(root.getChildText("originalDestination"));
        subfolderNames.putAll(XMLSerializerImplementation.mapFromXmlSafe(root.getChild("subfolderNames")));
        Element resumableStateRoot = root.getChild("resumableState");
        if (resumableStateRoot != null) {
            // Only the first child of the wrapper is the state. It goes to super so the override's
            // reference-document creation is skipped, because the reference URN is read from the
            // XML further down.
            Element resumableState = (Element)resumableStateRoot.getChildren().get(0);
            super.setResumableState(resumableState);
        }

        final List selectedDocumentElements = root.getChildren("selectedDocument");
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (Object objectElement : selectedDocumentElements) {
            Element doc = (Element)objectElement;
            try {
                URN urn = URN.fromXML(doc);
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(urn);
                // Every selected document must still exist. A single missing URN aborts the whole
                // restore.
                if (apd == null) {
                    throw new XMLSerializationException("Could not find one of the selected documents. URN="+urn.toString());
                }
                selectedDocuments.add(apd);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e);
            }
        }

        Element resultDocumentsUrns = root.getChild(RESULT_DOCUMENTS_URNS_KEY);
        if (resultDocumentsUrns != null) {
            for (Element element : ((List<Element>)resultDocumentsUrns.getChildren())) {
                final URN urn;
                try {
                    urn = URN.fromXML(element);
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Bad URN for result document: " + e.getMessage(), e);
                }
                final AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                if (document == null) {
                    throw new XMLSerializationException("Couldn't find result document with URN=" + urn.toString());
                }
                resultDocuments.add(document);
            }
        }


        Element referenceDocElement = root.getChild("referenceDocument");
        if (referenceDocElement != null) {
            try {
                referenceDocumentUrn = URN.fromXML(referenceDocElement);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not get the referenced document");
            }
        }

        // The "selection" element is read directly. Otherwise a "SequenceSelection" element is
        // converted by selectionFromXml, which needs the selected documents to resolve its
        // sequence indices.
        Element selectionElement = root.getChild("selection");
        if (selectionElement != null) {
            selection = new SequenceSelection(selectionElement);
        } else {
            Element oldSelectionElement = root.getChild("SequenceSelection");
            if (oldSelectionElement != null) {
                selection = selectionFromXml(oldSelectionElement, selectedDocuments);
            }
        }

        // The Runnable cannot throw the checked DocumentOperationException, so it stores the
        // failure here, and the failure is rethrown after the loader has been released.
        final AtomicReference<DocumentOperationException> failureHolder = new AtomicReference<DocumentOperationException>(null);
        DocumentLoader loader = new DocumentLoader();
        //only load the documents before creating the options if the operation needs them loaded
        if(operation.loadDocumentsBeforeRunningOperation()) {
            loader.loadDocuments(selectedDocuments, false, null, null);
        }
        // The options must exist before inputDocuments is rebuilt on the next statements, so this
        // call has to finish first. The array size matches because every selected element either
        // added a document or threw.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                try{
                    options = operation.getOptions(selection, selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocumentElements.size()]));
                    Element optionsElement = root.getChild("options");
                    // An operation without options has none to restore.
                    if (optionsElement != null && options != null) {
                        options.valuesFromXML(optionsElement);
                    }
                }catch (DocumentOperationException e) {
                    failureHolder.set(e);
                }
            }
        });
        inputDocuments = collectInputDocuments(selectedDocuments, options);

        // Loaded documents are released before the options failure is reported, so they are freed
        // on that path as well.
        loader.release();
        DocumentOperationException exception = failureHolder.get();
        if(exception != null) {
            throw new XMLSerializationException("Could not create options", exception);
        }

        // A missing service id means the run had no remote service. An id that cannot be found, or
        // that names a service of another kind, aborts the restore.
        String serviceIdString = root.getChildText(REMOTE_SERVICE_UNIQUE_ID_KEY);
        if(serviceIdString == null) {
            remoteService = null; 
        } else {
            GeneiousService service = PluginUtilities.getGeneiousService(serviceIdString);
            if (service != null) {
                if(service instanceof GeneiousRemoteService) {
                    this.remoteService = (GeneiousRemoteService)service;
                } else {
                    throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService! GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = "+ REMOTE_SERVICE_UNIQUE_ID_KEY+
                            ", service.getClass().getName() = "+service.getClass().getName());
                }
            } else {
                throw new XMLSerializationException("Could not find the remote service "+serviceIdString+". Check that you have not disabled or uninstalled the plugin.");
            }
        }
        
    }

    /**
     * Returns null for an unknown id or for a service that is not writable, and leaves it to
     * callers to decide what to do.
     */
    private WritableDatabaseService getWritableService(String destinationId) {
        GeneiousService service = PluginUtilities.getGeneiousService(destinationId);
        if (service != null && service instanceof WritableDatabaseService) {
            return (WritableDatabaseService)service;
        }
        return null;
    }


    /**
     * Renames the root to "selection", which is the element fromXML reads directly.
     */
    public static Element selectionToXml(SequenceSelection selection) throws XMLSerializationException {
        return selection.toXML().setName("selection");
    }

    /**
     * A value that is not an Integer, including a missing one, counts as 0. The assert reports it
     * only when assertions are enabled.
     */
    private static int getIntField(AnnotatedPluginDocument doc, DocumentField field) {
        Object value = doc.getFieldValue(field);
        if (value instanceof Integer) {
            return (Integer)value;
        }
        assert false;
        return 0;
    }

    /**
     * Maps a flat sequence index over the selected documents to an index, a sequence type and a
     * document type. Single sequences count as one. Alignments and lists count their nucleotide
     * sequences first, then their protein ones. Documents of other kinds are skipped, and an index
     * past the end gives null.
     */
    private static SequenceSelection.SequenceIndex findSequenceIndex(int overallIndex, List<AnnotatedPluginDocument> selectedDocuments) throws XMLSerializationException {
        int aminoAcidSequenceCount = 0;
        int nucleotideSequenceCount = 0;

        int aminoAcidAlignmentCount = 0;
        int nucleotideAlignmentCount = 0;

        for (AnnotatedPluginDocument doc : selectedDocuments) {
            if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceType sequenceType = NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                int groupSequenceIndex = sequenceType == SequenceType.NUCLEOTIDE ? nucleotideSequenceCount : aminoAcidSequenceCount;
                // The match is checked before counting. For example, with [nucleotide N1, protein
                // P1] and index 1, N1 sees a total of 0, then P1 sees 1, giving amino-acid group
                // index 0 as a Sequence.
                if (aminoAcidSequenceCount+nucleotideSequenceCount+aminoAcidAlignmentCount+nucleotideAlignmentCount == overallIndex) {
                    return new SequenceSelection.SequenceIndex(groupSequenceIndex, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
                }
                if (sequenceType == SequenceType.NUCLEOTIDE) {
                    nucleotideSequenceCount++;
                } else {
                    aminoAcidSequenceCount++;
                }
            }

            boolean alignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass());
            boolean sequenceList = SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass());
            if (alignment || sequenceList) {
                SequenceSelection.SequenceDocumentType type = alignment ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;
                int nucleotideCountInThisAlignment =  getIntField(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                int aminoAcidCountInThisAlignment =  getIntField(doc, DocumentField.PROTEIN_SEQUENCE_COUNT);
                if (nucleotideCountInThisAlignment > 0) {
                    // For example, with [N1, P1, an alignment of 3 nucleotides] and index 3, the
                    // running total is 2, and 2 + 3 > 3 gives nucleotide index 3 − 0 = 3 as an
                    // Alignment.
                    if (aminoAcidSequenceCount+nucleotideSequenceCount+aminoAcidAlignmentCount+nucleotideAlignmentCount+nucleotideCountInThisAlignment > overallIndex) {
                        return alignment ? new SequenceSelection.SequenceIndex(overallIndex-aminoAcidAlignmentCount, SequenceType.NUCLEOTIDE, type)
                                : new SequenceSelection.SequenceIndex(overallIndex-aminoAcidSequenceCount, SequenceType.NUCLEOTIDE, type);
                    }
                    if (alignment) {
                        nucleotideAlignmentCount += nucleotideCountInThisAlignment;
                    }  else {
                        nucleotideSequenceCount += nucleotideCountInThisAlignment;
                    }
                }
                if (aminoAcidCountInThisAlignment > 0) {
                    if (aminoAcidSequenceCount+nucleotideSequenceCount+aminoAcidAlignmentCount+nucleotideAlignmentCount+aminoAcidCountInThisAlignment > overallIndex) {
                        return alignment ? new SequenceSelection.SequenceIndex(overallIndex-nucleotideAlignmentCount, SequenceType.AMINO_ACID, type)
                                : new SequenceSelection.SequenceIndex(overallIndex-nucleotideSequenceCount, SequenceType.AMINO_ACID, type);
                    }
                    if (alignment) {
                        aminoAcidAlignmentCount += aminoAcidCountInThisAlignment;
                    } else {
                        aminoAcidSequenceCount += aminoAcidCountInThisAlignment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An annotation-based selection must name exactly one sequence. Otherwise each
     * selectionInterval yields an interval on the sequence found by findSequenceIndex, and an
     * element with none gives an empty selection. An unresolvable index aborts the conversion.
     */
    public static SequenceSelection selectionFromXml(Element element, List<AnnotatedPluginDocument> selectedDocuments) throws XMLSerializationException {
        Element annotationXml = element.getChild("annotation");
        if (annotationXml != null) {
            SequenceAnnotation annotation = XMLSerializer.classFromXML(annotationXml, SequenceAnnotation.class);
            List selectedSequenceIds = element.getChildren("selectedSequence");
            if (selectedSequenceIds.size() != 1) {
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }
            // The sequence text goes to Integer.parseInt, so a non-numeric value throws
            // NumberFormatException rather than XMLSerializationException.
            SequenceSelection.SequenceIndex index = findSequenceIndex(Integer.parseInt(((Element)(selectedSequenceIds.get(0))).getText()), selectedDocuments);
            if (index == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }
            return new SequenceSelection(index, annotation);
        } else {
            List selectionIntervalsElements = element.getChildren("selectionInterval");
            List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();

            for (Object intervalElementObject : selectionIntervalsElements) {
                Element intervalElement = (Element)intervalElementObject;
                Interval interval = XMLSerializer.classFromXML(intervalElement.getChild("interval"), Interval.class);
                SequenceSelection.SequenceIndex index = findSequenceIndex(Integer.parseInt(intervalElement.getChildText("sequenceIndex")), selectedDocuments);
                if (index == null) {
                    throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
                }
                intervals.add(new SequenceSelection.SelectionInterval(index, interval));
            }
            return new SequenceSelection(intervals);
        }
    }

    /**
    * Removes the subfolders created in the original destination that are still empty.
    */
    public void removeEmptySubfolders() {
        // Entries stay in subfolderNames after removal. A folder that cannot be removed is
        // silently left where it is.
        for (String subfolder : this.subfolderNames.values()) {
            WritableDatabaseService service = originalDestination.getChildService(subfolder);
            if (service != null && service.getDocumentCount(true) == 0) {
                try {
                    originalDestination.removeChildFolder(subfolder);
                } catch (DatabaseServiceException e) {
                    // leave the folder in place if it cannot be removed
                }
            }
        }
    }

    @Override
    public void setRemoteJobId(GeneiousService service, String remoteJobId) {
        GeneiousRemoteService remoteService = (GeneiousRemoteService)service;
        checkRemoteService(remoteService);
        this.remoteService = remoteService;
        this.remoteJobId = RemoteJobIds.encode(remoteService, remoteJobId);
    }

    public String getRemoteJobId() {
        return remoteJobId;
    }

    public GeneiousRemoteService getRemoteService() {
        return remoteService;
    }

    /**
     * Throws an illegal argument exception if a different remote service has already been set.
     */
    private void checkRemoteService(GeneiousRemoteService service) throws IllegalArgumentException {
        if(remoteService != null && !remoteService.getUniqueID().equals(service.getUniqueID())) {
            throw  new IllegalArgumentException("Tried to set different GeneiousRemoteService! Current = "+remoteService.getUniqueID()+", new = "+service.getUniqueID());
        }
    }

    /**
     * Read only by saveOperationRecord. Turning it off leaves the saved record in place but does
     * not add it to the parents' descendants.
     */
    public void setLinkDescendantOperationRecords(boolean linkDescendantOperationRecords) {
        this.linkDescendantOperationRecords = linkDescendantOperationRecords;
    }
}
