/*
 * Keeps static registries of document operations and document actions, wraps each one in a GUI
 * action, and recomputes each action's semi-disabled state whenever the selection changes. The
 * selection state is replaced through updateSelection and setSequenceSelection, which assert the
 * event dispatch thread. Actions read it under selectionLock when they fire. runOperation carries
 * one run from its OperationManagerListeners callback through a ProgressFrame to auto-selecting
 * the results. operationsById also holds server variants of server-capable operations, built by
 * ServerOperationsInitThread. At shutdown, resumable callbacks are serialised into hidden folders,
 * and resumeOperations loads them back per database service.
 */
package com.nordedex.iseek.plugin.operations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationManagerListeners;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ActionRegistry;
import com.nordedex.iseek.application.AnnotationGeneratorAction;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.gui.DocumentLabels;
import com.nordedex.iseek.gui.MessageHandlerManager;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.AutoreleasePool;

import unnamed.DebugLog;
import unnamed.LoggerFactory;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

/**
 * Keeps the GUI operations/actions up to date with the available ones and runs them off the AWT thread.
 */
public class OperationRegistry {
    public static final String ALIGN_WHOLE_GENOMES_TITLE = "Align Whole Genomes...";

    private static final Logger LOGGER = LoggerFactory.getLogger();

    /**
     * Keyed by getUniqueId. It holds local operations, category operations and the
     * GeneiousServerDocumentOperation variants, one per server, stored under buildUniqueId(server,
     * operation). Writes synchronize on this map, and LinkedHashMap keeps insertion order.
     */
    private static final Map<String, DocumentOperation> operationsById = new LinkedHashMap<String, DocumentOperation>();

    /**
     * Holds only operations that own an action: those added with Category None or registerCategory
     * false, including each CategoryOperation. Children of a category are not keys here;
     * getOperations reaches them through their CategoryOperation.
     */
    private static final Map<DocumentOperation, NordedexAction> operationActions =
            new LinkedHashMap<DocumentOperation, NordedexAction>();
    /**
     * Links each DocumentAction to its DocumentActionWrapper. removeDocumentAction uses it to
     * unregister the same wrapper, and updateSelectedDocuments uses it to refresh the wrapper's
     * state.
     */
    private static final Map<DocumentAction, NordedexAction> documentActionActions =
            new LinkedHashMap<DocumentAction, NordedexAction>();

    /** The documents that were selected before the update to something else. Used to check equality */
    static List<AnnotatedPluginDocument> selectedDocuments = Collections.emptyList();
    /**
     * Held weakly, so this registry never keeps the last selection source's action alive.
     * getSelectionAction returns null once that action has been collected.
     */
    private static WeakReference<GeneiousAction> selectionAction = new WeakReference<GeneiousAction>(null);
    // this is the sequence selection within the currently viewed document (if it's a sequence document)
    private static SequenceSelection selectedSequences = new SequenceSelection();
    /**
     * Guards selectedDocuments and selectedSequences together, so readers get documents and a
     * sequence selection that belong to each other.
     */
    static final Object selectionLock = new Object();

    /**
     * Read and written only while holding the pendingServices monitor, here in resumeOperations
     * and in ServiceAddedListener.
     */
    static boolean resumeStarted = false; // when this is set, we still want to run any pending operations, so we spawn a new thread to do it

    /**
     * Stands in for the genome-alignment category while no such operation is registered.
     * addOperation removes it when OperationCategoryManager.addOperation returns true for
     * GenomeVsGenomeAlignment. removeOperation adds it back when that category's removeOperation
     * returns true.
     */
    private static GeneiousAction noPluginsAction = new GeneiousAction(OperationCategoryManager.createGenomeAlignmentOptions()) {
        @Override
        public void actionPerformed(ActionEvent event) {
            Dialogs.showMessageDialog("<html><b>There are no Genome Alignment Plugins installed</b><br><br>To install plugins go to Plugins in the Tools menu.</html>", "No Genome Alignment Plugins Installed");
        }
    };

    static {
        ActionRegistry.addAction(noPluginsAction);
        // Each writable database service that appears goes to ServiceAddedListener. The listener
        // queues it in pendingServices before resumeOperations runs, and starts a resume thread
        // for it afterwards.
        ISeekServices.addWritableDatabaseServicesListener(new ServiceAddedListener());

        MessageHandlerManager.registerOperationListener();
        // Starts the daemon thread that builds server variants and then sets serverInitialized. In
        // headless mode no thread is started.
        startServerInit();
    }

    static final List<WritableDatabaseService> pendingServices = new ArrayList<WritableDatabaseService>();

    private static final List<AnnotationGeneratorAction> listeners = new ArrayList<AnnotationGeneratorAction>();

    // we keep track of the number of selection changes to know if the user might
    // have done something like opened a new dialog box when loading a document
    // and ended up re-writing the selection in the meantime
    private static AtomicInteger selectionChangeCount = new AtomicInteger(0);

    static {
        // A focus gain counts as a selection change only when focus arrives from another visible
        // JFrame. runOperation then leaves the selection alone instead of selecting its results.
        WindowFocusListener listener = new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                Window oppositeWindow = e.getOppositeWindow();
                if (oppositeWindow instanceof JFrame && oppositeWindow.isVisible()) {
                    selectionChangeCount.incrementAndGet();
                }
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // do nothing
            }
        };

        // The listener is attached only if the main frame exists when this class loads; otherwise
        // focus changes are not counted.
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if(mainFrame != null) {
            mainFrame.addWindowFocusListener(listener);
        }
    }

    /**
     * Set to true only by ServerOperationsInitThread, after existing servers have variants and its
     * service listener is attached. awaitServerInit polls this flag.
     */
    static AtomicBoolean serverInitialized = new AtomicBoolean(false);

    static {
        // Installs the hook that OperationManagerListeners uses to start an operation. A generator
        // first needs a destination database; if resolveDestination returns null, the start is
        // dropped without a message. Non-generators run with a null result database.
        OperationManagerListeners.setStarter(new OperationManagerListeners.Starter() {
            public void start(DocumentOperation operation, List<AnnotatedPluginDocument> inputs, SequenceSelection selection, String hint, final JComponent ownerView) {
                WritableDatabaseService resultDatabase = null;
                if (operation.isDocumentGenerator()) {
                    resultDatabase = DocumentSaver.resolveDestination(false, null, null, null);
                    if (resultDatabase == null) {
                        return;
                    }
                }
                // The owner view is wrapped in a WeakReference, so the running operation does not
                // keep it reachable.
                new OperationRunner(operation, inputs, selection, resultDatabase, hint, new WeakReference<JComponent>(ownerView)).execute();
            }
        });
    }

    public static void removeOperation(DocumentOperation operation, boolean removeFromCategory) {
        if (TestGeneious.isRunningTest()) DebugLog.info("removeOperation " + operation.getUniqueId());
        // Compares by identity, not equals. A different instance with the same id leaves every map
        // untouched and only logs a warning.
        if (operation != operationsById.get(operation.getUniqueId())) {
            DebugLog.warn("Not removing operation " + operation.getUniqueId());
            return;
        }
        synchronized (operationsById) {
            operationsById.remove(operation.getUniqueId());
        }
        // Drops the variants stored under buildUniqueId(server, operation) for each server known
        // now.
        removeServerOperationsFor(operation);

        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        // Category None, or a removeFromCategory of false, takes the else branch, which
        // unregisters the operation's own action. The recursive call for a CategoryOperation
        // passes false so that it lands there.
        if(!GeneiousActionOptions.Category.None.equals(category) && removeFromCategory) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            if(categoryOperation.removeOperation(operation)) {
                // Taken when the category's removeOperation returns true. The CategoryOperation's
                // own action is then removed, and for genome alignment the placeholder action is
                // registered again.
                removeOperation(categoryOperation, false);
                if(category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ActionRegistry.addAction(noPluginsAction);
                }
            }
        } else {
            GeneiousAction action;
            // Get and remove happen under one lock, so no put for the same key can fall between
            // them.
            synchronized (operationActions) {
                action = operationActions.get(operation);
                operationActions.remove(operation);
            }
            if(action != null) {
                ActionRegistry.removeAction(action);
            }
        }
    }

    private static void addOperation(DocumentOperation operation, boolean registerCategory) {
        GeneiousActionOptions options = operation.getActionOptions();
        String uniqueId = operation.getUniqueId();
        // A duplicate id is refused with a logged error and a dialog, and the operation registered
        // first stays in place.
        if(operationsById.containsKey(uniqueId)) {
            String message = "There are multiple document operations with ID=" + uniqueId;
            DebugLog.error(message);
            Dialogs.showMessageDialog(message);
            return;
        }
        if (TestGeneious.isRunningTest() && uniqueId != null && uniqueId.startsWith("PluginManagerTest")) DebugLog.warn("Add operation " + uniqueId);

        synchronized (operationsById) {
            operationsById.put(uniqueId, operation);
        }
        // Builds a variant for each server known now; ServerOperationsInitThread's listener covers
        // servers that appear later.
        addServerOperationsFor(operation);

        if(options == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation " + operation.getUniqueId());
        }

        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        // Operations with Category None, and a CategoryOperation re-entering with registerCategory
        // false, get their own OperationAction. Any other categorised operation is handed to
        // OperationCategoryManager and is reached through its category's action.
        if(!registerCategory || GeneiousActionOptions.Category.None.equals(category)) {
            OperationAction action = new OperationAction(operation, null) {
                // Reads the registry selection when the action fires, not when it was built. The
                // copy is taken under selectionLock so the documents and the sequence selection
                // match.
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    Pair<List<AnnotatedPluginDocument>, SequenceSelection> pair;
                    synchronized (selectionLock) {
                        pair = new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(
                                new ArrayList<AnnotatedPluginDocument>(selectedDocuments), selectedSequences);
                    }
                    return pair;
                }

                @Override
                public GeneiousAction getSaveAction() {
                    // May return null once the weakly held selection action has been collected.
                    return getSelectionAction();
                }
            };

            synchronized (operationActions) {
                operationActions.put(operation, action);
            }
            action.setSemiDisabledMessage(getSemiDisabledMessage(action.getName(), operation.getHelp()));
            // Sets the starting semi-disabled state from the current selection, so an action added
            // while documents are selected is correct before the next updateSelection.
            action.setSemiDisabled(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), getSelectedDocuments()));
            ActionRegistry.addAction(action);
        } else {
            // When this returns true, the category's CategoryOperation is registered through the
            // recursive call with registerCategory false, which gives it its own action. For
            // genome alignment the placeholder is removed first.
            if(OperationCategoryManager.addOperation(operation)) {
                if(category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ActionRegistry.removeAction(noPluginsAction);
                }
                OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
                addOperation(categoryOperation, false);
            }
        }
    }

    /**
     * Writes one info line: the prefix followed by an XML element holding the operation id and the
     * callback's hashCode. Start, resume and finish lines of the same callback therefore carry the
     * same hash.
     */
    static void logCallback(String operationText, OperationManagerCallbackImplementation callback) {
        Element element = new Element("OperationManagerCallbackXml");
        element.setAttribute("operationUniqueId", callback.getOperation().getUniqueId());
        element.setAttribute("callbackHashCode", callback.hashCode() + "");
        LOGGER.info(operationText + StringUtilities.formatElement(element));
    }


    /**
     * Lists each document when there are fewer than 10; from 10 up, it writes only per-class
     * counts, which bounds the line length. For example, 12 documents of two classes, 7 and 5,
     * give two documentClass elements with counts 7 and 5. A null list logs a count of 0.
     */
    private static void logSelectedDocuments(List<AnnotatedPluginDocument> documents) {
        Element element = new Element("selectedDocumentsXml");
        if(documents == null) {
            element.setAttribute("count", "0");
        } else {
            // The %,d format uses the default locale's grouping, so 1200 prints as 1,200 in an
            // English locale.
            element.setAttribute("count", String.format("%,d", documents.size()));
            if(documents.size() < 10) {
                for(AnnotatedPluginDocument document : documents) {
                    addDocumentXml(document, element);
                }
            } else {
                Map<String, Integer> documentClassToCount = new HashMap<String, Integer>();
                for(AnnotatedPluginDocument document : documents) {
                    String className = document.getDocumentClass().getName();
                    if(documentClassToCount.containsKey(className)) {
                        documentClassToCount.put(className, documentClassToCount.get(className) + 1);
                    } else {
                        documentClassToCount.put(className, 1);
                    }
                }
                for(Map.Entry<String, Integer> classAndCount : documentClassToCount.entrySet()) {
                    Element  classElement = new Element("documentClass");
                    classElement.setText(classAndCount.getKey());
                    classElement.setAttribute("count", String.format("%,d", classAndCount.getValue()));
                    element.addContent(classElement);
                }
            }
        }
        LOGGER.info("documentsSelectedXml=" + StringUtilities.formatElement(element));
    }

    /**
     * Adds one child element per name in LoggerFactory.LOGGED_FIELD_NAMES whose value is non-null.
     * Integer values get grouping separators, and other values use toString.
     */
    private static void addDocumentXml(AnnotatedPluginDocument document, Element element) {
        Element documentXml = new Element("document");
        documentXml.setAttribute("class", document.getDocumentClass().getName());
        for(String fieldName : LoggerFactory.LOGGED_FIELD_NAMES) {
            Object fieldValue = document.getFieldValue(fieldName);
            if(fieldValue != null) {
                String valueString = fieldValue.toString();
                if(fieldValue instanceof Integer){
                    valueString = String.format("%,d", (Integer)fieldValue);
                }
                documentXml.addContent(new Element(fieldName).setText(valueString));
            }
        }
        element.addContent(documentXml);
    }

    /**
     * @param operation The operation to get options for
     * @param documents The documents to run the operation on
     * @param selection The sequence selection that the operation will run on.
     * @param resultDatabase the database to store the results in.  Only supplied if the operation is a generator
     * @return The Options instance for the given Operation
     */
    static Options createOptions(final DocumentOperation operation, AnnotatedPluginDocument[] documents,
                                        final SequenceSelection selection, WritableDatabaseService resultDatabase) throws DocumentOperationException {
        // If getLocationOptions returns null and the operation cannot run locally, an exception
        // explains why. There are three cases: server-only with no server services installed,
        // server-only while services exist but none is usable, or no computing service at all.
        OperationLocationOptions locationOptions = operation.getLocationOptions(documents);
        if(locationOptions == null) {
            if(!operation.canRunOnLocalGeneious()) {
                String message;
                if(operation.canRunOnGeneiousServer()) {
                    message = "<b>Geneious Server\u2122 is required to run " + operation.getActionOptions().getName() + ".</b><br><br>";
                    if(GeneiousServerService.getGeneiousServerServices().isEmpty()) {
                        message += "The Geneious Server plugin is not installed, contact your system administrator to install it.";
                    } else {
                        message += "However you are not logged into any Geneious Servers that support running it.  <br><br>If you have recently installed " +
                                "or updated the server then you may need to log in to Geneious Server from the Sources panel to the left.";
                    }
                } else {
                    message = "You have no computing service installed that are capable of running " + operation.getActionOptions().getName();
                }
                throw new DocumentOperationException(message);
            }
        }
        final DocumentOperationInput operationInput = new DocumentOperationInput(documents)
                .setLocationOptions(locationOptions).setSequenceSelection(selection).setResultsLocation(resultDatabase);
        OperationManagerListeners.ResultTask<Options> task = new OperationManagerListeners.ResultTask<Options>() {
            @Override
            protected Options call() throws DocumentOperationException {
                return operation.getOptions(operationInput);
            }
        };
        Options options = task.get();
        // With location options present, the operation's own options are wrapped together with the
        // location and result database; unwrapOptions and locationOf take that wrapper apart
        // again. Without location options, the plain options are returned.
        if(locationOptions != null) {
            return new RemoteServiceOperationOptions(locationOptions, options, resultDatabase);
        }
        return options;
    }

    /**
     * Returns a {@link GeneiousServerDocumentOperation} if the options contains Geneious
     * Server location options, or else returns the original operation
     */
    static DocumentOperation resolveOperation(Options options, DocumentOperation operation) throws DocumentOperationException {
        if(options != null) {
            OperationLocationOptions locationOptions = locationOf(options);
            // Only a selected location that is a GeneiousServerService changes the operation. Any
            // other location, or options not wrapped by createOptions (where locationOf gives
            // null), return the operation unchanged.
            if (locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService) {
                if (operation.canRunOnGeneiousServer()) {
                    GeneiousServerService server = (GeneiousServerService) locationOptions.getSelectedLocation();
                    // Blocks until the variants have been built, then swaps in the variant
                    // registered for this server. A missing variant produces a try-again exception
                    // rather than a fallback to the local operation.
                    awaitServerInit();
                    operation = operationsById.get(GeneiousServerDocumentOperation.buildUniqueId(server, operation));
                    if (operation == null)
                        throw new DocumentOperationException("Operation not yet initialized for " + server.getName() +
                                ", please try again shortly.");
                } else {
                    // Reached when a server location is selected but the operation cannot run
                    // there; the exception names the plugin that provides the operation.
                    GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(operation);
                    throw new DocumentOperationException("This version of the " + plugin.getName() + " does not support " +
                            "being run on Geneious Server.  Please use the version available for download from your " +
                            "Geneious Server.");
                }
            }
        }
        return operation;
    }

    /**
     * If <code>options</code> is an instance of RemoteServiceOperationOptions, will unwrap it and
     * return the actual operation options.  Otherwise will return the passed in options
     */
    static Options unwrapOptions(Options options) {
        // The wrapper is kept only when the selected location is a GeneiousServerService. For any
        // other or absent location, the inner operation options are returned.
        if(options instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions) options).getLocationOptions();
            if(locationOptions == null || !(locationOptions.getSelectedLocation() instanceof GeneiousServerService)) {
                options = ((RemoteServiceOperationOptions) options).getOperationOptions();
            }
        }
        return options;
    }

    /**
     * Returns null for null options and for options not wrapped as RemoteServiceOperationOptions.
     */
    static OperationLocationOptions locationOf(Options options) {
        if(options == null) {
            return null;
        }
        if(options instanceof RemoteServiceOperationOptions) {
            return ((RemoteServiceOperationOptions) options).getLocationOptions();
        }
        return null;
    }

    /**
     * Runs the operation of the given callback with a progress frame and selects its results
     * if the selection hasn't changed in the meantime.
     */
    static void runOperation(final OperationManagerCallbackImplementation callback) {
        ProgressFrame progressFrame = null;
        final DocumentOperation operation = callback.getOperation();
        final List<AnnotatedPluginDocument> documents = callback.getDocuments();
        try {
            // Taken before the run. Results are auto-selected only if the count is still the same
            // at the end, meaning no focus arrived from another frame and no sequence selection
            // named other documents.
            int selectionChangeCountAtStart = getSelectionChangeCount();
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            progressFrame = new ProgressFrame(actionOptions.getName(), "Performing " + actionOptions.getName());
            // The Hide action only makes the window invisible; the operation keeps running.
            final AtomicReference<ProgressFrame> frameRef = new AtomicReference<ProgressFrame>(progressFrame);
            progressFrame.addFeedbackAction("Hide", new SimpleListener() {
                @Override
                public void objectChanged() {
                    ProgressFrame frame = frameRef.get();
                    if (frame != null) {
                        frame.getWindow().setVisible(false);
                    }
                }
            });
            callback.setProgressFrame(progressFrame);
            double fractionOfTimeToSaveResults = operation.getFractionOfTimeToSaveResults();
            // Splits the progress bar between working and saving. With
            // getFractionOfTimeToSaveResults at 0.2, performOperation reports over the first 80%
            // and saving over the last 20%.
            final CompositeProgressListener progress = new CompositeProgressListener(progressFrame,
                    new double[]{1.0 - fractionOfTimeToSaveResults, fractionOfTimeToSaveResults});
            boolean finishedNormally = false;
            try {
                // Registering before the work starts makes the run count as in progress for
                // confirmShutdown and shutDownOperations.
                OperationManagerListeners.addCallback(callback);
                new OperationManagerListeners.VoidTask() {
                    protected void run() throws DocumentOperationException {
                        Proxy proxy = null;
                        try {
                            // Each run gets its own autorelease pool, drained in finally even when
                            // performOperation throws.
                            proxy = AutoreleasePool.create();
                            operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progress,
                                    callback.getOptions(), callback.getSequenceSelection(), callback);
                        } finally {
                            AutoreleasePool.drain(proxy);
                        }
                    }
                }.execute();
                if (progressFrame.isCanceled()) {
                    logCallback("operationFinishedCanceled=", callback);
                } else {
                    logCallback("operationFinishedNormally=", callback);
                }
                // Set before the later steps, so the finally block does not mark completion a
                // second time. Here setCompleted gets the cancel flag, while the finally block
                // passes true for any early exit.
                finishedNormally = true;
                callback.setCompleted(progressFrame.isCanceled());
                // When the selection count is unchanged and at least one result exists, the URN of
                // every result is selected.
                if (getSelectionChangeCount() == selectionChangeCountAtStart && callback.getResults().size() > 0) {
                    List<URN> resultUrns = new ArrayList<URN>();
                    for (AnnotatedPluginDocument document : callback.getResults()) {
                        resultUrns.add(document.getURN());
                    }
                    DocumentUtilities.selectDocuments(resultUrns);
                }
                progressFrame.setComplete();
            } finally {
                // Any throw before finishedNormally was set, including one from performOperation,
                // completes the callback with true before cleanUp.
                if (!finishedNormally) {
                    callback.setCompleted(true);
                }
                callback.cleanUp();
                // Callbacks whose operation id is sequenceSearch stay registered after finishing;
                // every other callback is removed.
                if (!callback.getOperation().getUniqueId().equals("sequenceSearch")) {
                    OperationManagerListeners.removeCallback(callback);
                }
                // Runs last, after cleanUp and deregistration.
                callback.notifyFinished();
            }
        } catch (DocumentOperationException e) {
            // Cancellation and other failures are logged with different prefixes. No dialog
            // appears when the frame was never created or the user cancelled it.
            if (e.isCanceled()) {
                logCallback("operationFinishedCanceled=", callback);
            } else {
                logCallback("operationFinishedWithDocumentOperationException=", callback);
            }
            if (progressFrame != null) {
                progressFrame.setComplete();
                if (!progressFrame.isCanceled()) {
                    // A ProOnlyException cause gets an information dialog owned by the progress
                    // window; any other cause goes to ErrorLogger.
                    if (e.getCause() instanceof ProOnlyException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Operation Not Available", progressFrame.getWindow(),
                                Dialogs.DialogIcon.INFORMATION);
                    } else {
                        ErrorLogger.reportError(e, true);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError and every other Exception are logged, the frame is completed, and
            // the error is rethrown; any other Error passes through this method without a log
            // line.
            handleFailure(callback, progressFrame, e);
        } catch (Exception e) {
            handleFailure(callback, progressFrame, e);
        }
    }

    private static void handleFailure(OperationManagerCallbackImplementation callback, ProgressFrame progressFrame, Throwable error) {
        logCallback("operationFinishedWithRuntimeExceptionOrError=", callback);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        // Rethrows the original throwable, so callers of runOperation still receive it after
        // logging.
        GeneralUtilities.rethrow(error);
    }

    public static void registerOperation(DocumentOperation operation) {
        // Passes registerCategory true, so categorised operations are grouped under their
        // category.
        addOperation(operation, true);
    }

    public static void addDocumentAction(DocumentAction documentAction) {
        // Both checks run before anything is registered, so a bad action leaves the registry
        // unchanged.
        if (documentAction.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        if (documentAction.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        DocumentActionWrapper action = new DocumentActionWrapper(documentAction.getActionOptions(), documentAction);
        synchronized (documentActionActions) {
            documentActionActions.put(documentAction, action);
        }
        action.setSemiDisabledMessage(getSemiDisabledMessage(action.getName(), documentAction.getHelp()));
        // Sets the starting semi-disabled state from the current selection, just as addOperation
        // does.
        action.setSemiDisabled(!DocumentSelectionSignature.matches(documentAction.getSelectionSignatures(), getSelectedDocuments()));
        ActionRegistry.addAction(action);
    }

    public static void removeDocumentAction(DocumentAction documentAction) {
        // An action that was never added yields null, and nothing is removed from ActionRegistry.
        GeneiousAction action = documentActionActions.get(documentAction);
        synchronized (documentActionActions) {
            documentActionActions.remove(documentAction);
        }
        if (action != null) {
            ActionRegistry.removeAction(action);
        }
    }

    /**
     * Built from operationActions keys, so only operations that own an action appear. With
     * includeCategoryChildren, each CategoryOperation's children come just before it; a category
     * with children A and B gives A, B, category.
     */
    public static List<DocumentOperation> getOperations(boolean includeCategoryChildren) {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        for (DocumentOperation operation : getRegisteredOperations()) {
            if (includeCategoryChildren && operation instanceof OperationCategoryManager.CategoryOperation) {
                operations.addAll(((OperationCategoryManager.CategoryOperation) operation).getOperations());
            }
            operations.add(operation);
        }
        return operations;
    }

    private static Set<DocumentOperation> getRegisteredOperations() {
        Set<DocumentOperation> operations;
        synchronized (operationActions) {
            // The copy is made under the lock, so callers iterate without holding it.
            operations = new LinkedHashSet<DocumentOperation>(operationActions.keySet());
        }
        return operations;
    }

    public static void updateSelection(final List<AnnotatedPluginDocument> documents, final GeneiousAction action) {
        // Must be called on the event dispatch thread; the update itself goes through
        // invokeNowOrLater.
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                updateSelectedDocuments(documents, action);
            }
        });
    }

    private static void updateSelectedDocuments(List<AnnotatedPluginDocument> documents, GeneiousAction action) {
        // A null list is treated as an empty selection.
        if (documents == null) {
            documents = Collections.emptyList();
        }
        logSelectedDocuments(documents);
        synchronized (selectionLock) {
            // The documents and sequence selection are replaced only when the URNs differ, so
            // selecting the same documents again keeps an existing sequence selection.
            if (!DocumentLabels.haveSameUrns(documents, selectedDocuments)) {
                selectedDocuments = documents;
                selectedSequences = new SequenceSelection();
            }
        }
        // Replaced on every call, even when the documents did not change.
        selectionAction = new WeakReference<GeneiousAction>(action);
        Set<Map.Entry<DocumentOperation, NordedexAction>> operationEntries;
        synchronized (operationActions) {
            // Entries are copied under the lock and then evaluated outside it, so action setters
            // and signature checks never run while the map is locked.
            operationEntries = new LinkedHashSet<Map.Entry<DocumentOperation, NordedexAction>>(operationActions.entrySet());
        }
        for (Map.Entry<DocumentOperation, NordedexAction> entry : operationEntries) {
            DocumentOperation operation = entry.getKey();
            NordedexAction operationAction = entry.getValue();
            boolean matches = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), documents);
            // Renaming comes before building the message because getSemiDisabledMessage reads the
            // action's current name.
            updateAlignmentActionName(operation, operationAction, matches, documents);
            operationAction.setSemiDisabledMessage(getSemiDisabledMessage(operationAction.getName(), operation.getHelp()));
            // An action is semi-disabled exactly when its selection signatures don't match the new
            // documents.
            operationAction.setSemiDisabled(!matches);
        }
        Set<Map.Entry<DocumentAction, NordedexAction>> documentActionEntries;
        synchronized (documentActionActions) {
            documentActionEntries = new LinkedHashSet<Map.Entry<DocumentAction, NordedexAction>>(documentActionActions.entrySet());
        }
        for (Map.Entry<DocumentAction, NordedexAction> entry : documentActionEntries) {
            boolean matches = DocumentSelectionSignature.matches(entry.getKey().getSelectionSignatures(), documents);
            NordedexAction documentActionAction = entry.getValue();
            documentActionAction.setSemiDisabledMessage(getSemiDisabledMessage(documentActionAction.getName(), entry.getKey().getHelp()));
            documentActionAction.setSemiDisabled(!matches);
        }
        List<AnnotationGeneratorAction> listenersCopy;
        synchronized (listeners) {
            // The listeners are copied so a listener may add or remove listeners from inside
            // refreshEnabledState.
            listenersCopy = new ArrayList<AnnotationGeneratorAction>(listeners);
        }
        for (AnnotationGeneratorAction listener : listenersCopy) {
            listener.refreshEnabledState();
        }
    }

    // Names the alignment action after the kind of alignment the selected documents allow
    private static void updateAlignmentActionName(DocumentOperation operation, NordedexAction action, boolean matches,
                                                  List<AnnotatedPluginDocument> documents) {
        // Acts only on the action of the Alignment category operation; every other operation
        // passes through unchanged.
        OperationCategoryManager.CategoryOperation alignment = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        if (alignment != null && operation.getUniqueId().equals(alignment.getUniqueId())) {
            if (!matches) {
                // Without a matching selection, the neutral name covers both kinds of alignment.
                action.setName("Pairwise/Multiple Align...");
            } else {
                boolean pairwise = false;
                // One document counts as pairwise if it holds exactly 2 nucleotide or 2 protein
                // sequences. Two documents count as pairwise if both are sequences. For example,
                // two sequence documents give Pairwise Align..., and three give Multiple Align....
                if (documents.size() == 1) {
                    Integer nucleotideCount = (Integer) documents.get(0).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    Integer proteinCount = (Integer) documents.get(0).getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                    pairwise = nucleotideCount != null && nucleotideCount == 2
                            || proteinCount != null && proteinCount == 2;
                } else if (documents.size() == 2) {
                    pairwise = DocumentType.isSequence(documents.get(0)) && DocumentType.isSequence(documents.get(1));
                }
                action.setName((pairwise ? "Pairwise" : "Multiple") + " Align...");
            }
        }
    }

    public static void addListener(AnnotationGeneratorAction listener) {
        synchronized (listeners) {
            // ArrayList accepts duplicates, so a listener added twice is refreshed twice and needs
            // two removals.
            listeners.add(listener);
        }
    }

    public static void removeListener(AnnotationGeneratorAction listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static int getSelectionChangeCount() {
        return selectionChangeCount.get();
    }

    public static void setSequenceSelection(final List<AnnotatedPluginDocument> documents, final SequenceSelection selection) {
        // Must be called on the event dispatch thread; the update goes through invokeNowOrLater.
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                updateSequenceSelection(documents, selection);
            }
        });
    }

    private static void updateSequenceSelection(List<AnnotatedPluginDocument> documents, SequenceSelection selection) {
        synchronized (selectionLock) {
            // A selection for the current documents replaces selectedSequences, except that an
            // empty document list resets it. A selection for other documents is discarded and
            // bumps selectionChangeCount, which stops a running operation from selecting its
            // results.
            if (DocumentLabels.haveSameUrns(documents, selectedDocuments)) {
                if (documents.isEmpty()) {
                    selectedSequences = new SequenceSelection();
                    return;
                }
                selectedSequences = selection;
            } else {
                selectedSequences = new SequenceSelection();
                selectionChangeCount.incrementAndGet();
            }
        }
    }

    public static String getSemiDisabledMessage(String actionName, String help) {
        // Null or blank help becomes a default text, and a trailing ellipsis is cut from the name.
        // For example, Multiple Align... with null help gives a message starting with Multiple
        // Align cannot be performed and ending with the default help.
        if (help == null || help.trim().isEmpty()) {
            help = "No help available for this operation";
        }
        if (actionName.endsWith("...")) {
            actionName = actionName.substring(0, actionName.length() - 3);
        }
        return "<html>" + actionName + " cannot be performed on the selected documents.<br><br>" + "<b>Help:</b><br><br>"
                + help + "</html>";
    }

    public static void refreshActions() {
        // Reapplies the current documents and re-evaluates every action. It carries the same event
        // dispatch thread requirement as updateSelection.
        updateSelection(selectedDocuments, getSelectionAction());
    }

    /**
     * A simple method for aligning a set of sequences.
     */
    public static SequenceAlignmentDocument performAlignment(List<SequenceDocument> documentsToAlign, ProgressListener progress) throws DocumentOperationException {
        // Asserts it is off the event dispatch thread. The options dialog is shown through
        // invokeNowOrWait, and the alignment runs within this call.
        EdtUtilities.assertNotEventDispatchThread();
        final OperationCategoryManager.CategoryOperation alignment = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[documentsToAlign.size()];
        // Fewer than 2 sequences throws before any dialog is shown.
        if(documentsToAlign.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }
        // The first document sets the type, and any document that differs in being amino acid
        // throws, so nucleotide and protein sequences cannot be mixed.
        boolean isAminoAcid = documentsToAlign.get(0) instanceof AminoAcidSequenceDocument;
        for(int i = 0; i < documentsToAlign.size(); i++) {
            if((documentsToAlign.get(i) instanceof AminoAcidSequenceDocument) != isAminoAcid) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            SequenceDocument document = documentsToAlign.get(i);
            documents[i] = DocumentUtilities.createAnnotatedPluginDocument(document);
        }
        final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
        final AtomicBoolean result = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new OptionsDialogRunner(optionsRef, alignment, documents, result));
        // False means the dialog was not accepted or the options could not be built, and null is
        // returned without aligning.
        if(!result.get()) {
            return null;
        }

        ProgressFrame ownFrame = null;
        // Without a caller listener, a ProgressFrame is created here and completed in the finally
        // block below. A supplied listener only has its message set and is not completed here.
        if(progress == null) {
            ownFrame = new ProgressFrame("Alignment", "Performing Alignment");
            progress = ownFrame;
        } else {
           progress.setMessage("Performing Alignment");
        }
        final ProgressListener progressToUse = progress;
        OperationManagerListeners.ResultTask<List<AnnotatedPluginDocument>> task = new OperationManagerListeners.ResultTask<List<AnnotatedPluginDocument>>() {
            @Override
            protected List<AnnotatedPluginDocument> call() throws DocumentOperationException {
                Proxy proxy = null;
                try {
                    proxy = AutoreleasePool.create();
                    return alignment.performOperation(documents, progressToUse, optionsRef.get());
                } finally {
                    AutoreleasePool.drain(proxy);
                }

            }
        };
        List<AnnotatedPluginDocument> results;
        try {
            results = task.get();
        } finally {
            if(ownFrame != null) {
                ownFrame.setComplete();
            }
        }
        // Null results give null. Otherwise exactly one alignment document is required; two
        // results, for example, throw found 2, expected 1.
        if(results == null) {
            return null;
        }
        if(results.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + results.size() + ", expected 1)");
        }
        PluginDocument result2 = results.get(0).getDocumentOrThrow(DocumentOperationException.class);
        if(!DocumentType.isAlignment(result2)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }
        return (SequenceAlignmentDocument)result2;
    }

    private static String describeOperations(List<OperationManagerCallback> localOperations, List<String> remoteOperations) {
        // Joins local callback names, then remote names, with comma separators; two empty lists
        // give an empty string.
        StringBuilder operationsInProgress = new StringBuilder();
        for (OperationManagerCallback operationManagerCallback : localOperations) {
            if(operationsInProgress.length() > 0) {
                operationsInProgress.append(", ");
            }
            operationsInProgress.append(operationManagerCallback.getOperation().getActionOptions().getName());
        }
        for(String remoteOperation : remoteOperations) {
            if(operationsInProgress.length() > 0) {
                operationsInProgress.append(", ");
            }
            operationsInProgress.append(remoteOperation);
        }
        return operationsInProgress.toString();

    }

    private static List<OperationManagerCallbackImplementation> loadResumableOperations(WritableDatabaseService manager) throws DatabaseServiceException, XMLSerializationException {
        final String RESUMABLE_OPERATIONS = "resumableOperations";
        // Reads the element that shutDownOperations stored in this service's hidden folder.
        WritableDatabaseService hiddenFolder = manager.getHiddenFolder(RESUMABLE_OPERATIONS, true);
        List<String> elementNames = Arrays.asList(hiddenFolder.getHiddenElementNames());
        if (elementNames.contains(RESUMABLE_OPERATIONS)) {
            Element element = hiddenFolder.getHiddenElement(RESUMABLE_OPERATIONS, ProgressListener.EMPTY);
            List<OperationManagerCallbackImplementation> resumableOperations = new ArrayList<OperationManagerCallbackImplementation>();
            for (Element e : (List<Element>)element.getChildren()) {
                resumableOperations.add(XMLSerializer.classFromXML(e, OperationManagerCallbackImplementation.class));
            }
            // Removed only after every child has been deserialised, so a failed read leaves the
            // saved operations in place. A successful read clears them, and a later call returns
            // an empty list.
            hiddenFolder.removeHiddenElement(RESUMABLE_OPERATIONS);
            return resumableOperations;
        } else {
            return Collections.emptyList();
        }
    }

    public static void resumeOperations() {
        // Waits for service initialisation and for the server variants before resuming, so
        // resolveOperation finds them.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        awaitServerInit();
        List<WritableDatabaseService> services;
        synchronized (pendingServices) {
            // Setting the flag and draining the list under one lock means each service is resumed
            // either from this list or by ServiceAddedListener, never both.
            resumeStarted = true; // prevent any future services from adding to pendingServices list.
            services = new ArrayList<WritableDatabaseService>(pendingServices);
            pendingServices.clear();
        }
        for (WritableDatabaseService service : services) {
            resumeFrom(service);
        }
    }

    static void resumeFrom(WritableDatabaseService service) {
        try {
            for (final OperationManagerCallbackImplementation callback : loadResumableOperations(service)) {
                // Each resumed callback runs on its own thread at priority 3 through runOperation.
                Runnable r = new Runnable() {
                    public void run() {
                        logCallback("operationResumed=", callback);
                        runOperation(callback);
                    }
                };

                Thread thread = new Thread(r, ".perform an operation on selected documents: " + callback.getOperation().getActionOptions().getName());
                thread.setPriority(3);
                thread.start();
            }
        } catch (DatabaseServiceException e) {
            // A failure is reported only while the service is still running; errors during
            // shutdown stay quiet.
            if (!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (XMLSerializationException e) {
            if (!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    private static void startServerInit() {
        if (com.nordedex.geneious.publicapi.plugin.Geneious.isHeadless()) {
            return;
        }
        ServerOperationsInitThread thread = new ServerOperationsInitThread("initializing Geneious Server Document Operations");
        // Daemon, so this thread never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void awaitServerInit() {
        // Polls once a second with no timeout.
        while (!serverInitialized.get()) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Called for each GeneiousServerService that is present or gets added
     */
    static void addServerOperations(GeneiousServerService server) {
        synchronized (operationsById) {
            // Important to make a copy of the values collection here instead of using it directly
            for (DocumentOperation localOperation : new ArrayList<DocumentOperation>(operationsById.values())) {
                // Only local server-capable operations get a variant; existing variants are
                // skipped, so no variant of a variant is ever made. A put under an existing id
                // replaces the earlier variant for that server.
                if(localOperation.canRunOnGeneiousServer() && !(localOperation instanceof GeneiousServerDocumentOperation)) {
                    GeneiousServerDocumentOperation remoteOperation = new GeneiousServerDocumentOperation(server, localOperation);
                    operationsById.put(remoteOperation.getUniqueId(), remoteOperation);
                }
            }
        }
    }

    static void removeServerOperations(GeneiousServerService server) {
        synchronized (operationsById) {
            // Get a copy the list, otherwise we will get a ConcurrentModificationException
            for (DocumentOperation localOperation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if(localOperation.canRunOnGeneiousServer() && !(localOperation instanceof GeneiousServerDocumentOperation)) {
                    // Removes by the id this server's variant would have; an absent id changes
                    // nothing.
                    operationsById.remove(GeneiousServerDocumentOperation.buildUniqueId(server, localOperation));
                }
            }
        }
    }

    /**
     * Updates the list of remote operations when a new local operation is added/updated.
     */
    private static void addServerOperationsFor(DocumentOperation operation) {
        // Uses the same filter as addServerOperations, applied to one operation across the servers
        // known now.
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService server : GeneiousServerService.getGeneiousServerServices()) {
                    GeneiousServerDocumentOperation remoteOperation = new GeneiousServerDocumentOperation(server, operation);
                    operationsById.put(remoteOperation.getUniqueId(), remoteOperation);
                }
            }
        }
    }

    private static void removeServerOperationsFor(DocumentOperation operation) {
        if(operation.canRunOnGeneiousServer() && !(operation instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService server : GeneiousServerService.getGeneiousServerServices()) {
                    String serviceId = GeneiousServerDocumentOperation.buildUniqueId(server, operation);
                    operationsById.remove(serviceId);
                }
            }
        }
    }

    public static boolean confirmShutdown() {
        List<OperationManagerCallback> localOperations = OperationManagerListeners.getCallbacks(false, false);
        List<String> remoteOperations = OperationManagerListeners.getRemoteOperationNames();
        // Returns true at once when no local or remote operation is running; otherwise the answer
        // comes from a yes/no dialog listing them.
        if (! (localOperations.size() > 0 || remoteOperations.size() > 0)) {
           return true;
        }
        String operationsInProgress = describeOperations(localOperations, remoteOperations);
        boolean shutdown = Dialogs.showYesNoDialog("The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?" + "\n\nOperations in progress: " + operationsInProgress, "Operations in progress", null, Dialogs.DialogIcon.INFORMATION);
        if(!shutdown) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves resumable operations, cancels the other operations and waits for them to finish cancelling
     */
    public static void shutDownOperations() {
        List<OperationManagerCallback> resumableOperations = OperationManagerListeners.getCallbacks(true, true);
        List<OperationManagerCallback> callbacks = OperationManagerListeners.getCallbacks(false, false);
        List<String> originalRemoteNames = OperationManagerListeners.getRemoteOperationNames();

        if (resumableOperations.size() > 0) {
            try {
                // Builds one resumableOperations element per hidden folder, so callbacks from the
                // same source database are stored together and read back by
                // loadResumableOperations.
                final Map<WritableDatabaseService, Element> elementsByService = new HashMap<WritableDatabaseService, Element>();
                for (OperationManagerCallback operation : resumableOperations) {
                    WritableDatabaseService hiddenFolder = ((OperationManagerCallbackImplementation) operation).getSourceDatabase().getHiddenFolder("resumableOperations", true);
                    Element element = elementsByService.get(hiddenFolder);
                    if(element == null) {
                        element = new Element("resumableOperations");
                        elementsByService.put(hiddenFolder, element);
                    }
                    element.addContent(XMLSerializer.classToXML("resumableOperation", operation));
                }
                for(Map.Entry<WritableDatabaseService, Element> entry : elementsByService.entrySet()) {
                   entry.getKey().addHiddenElement("resumableOperations", entry.getValue(), ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
               e.printStackTrace();
                // If saving fails, the resumable callbacks join the list to be cancelled, because
                // nothing would resume them.
                callbacks.addAll(resumableOperations);
                Dialogs.showMessageDialog("Geneious could not save your resumable document operations.  They may not resume when you next start Genieous", "Could not save resumable operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }

        // Cancel all operations
        for (OperationManagerCallback callback : callbacks) {
            callback.getCanceller().cancel();
        }

        // Waits up to 5000 ms, checking every 100 ms, for callbacks to finish cancelling. Any that
        // remain are logged, not forced.
        long startWaitingTime = SystemUtilities.milliTime();
        final int timeOutMillis = 5000;
        while (timeOutMillis > (SystemUtilities.milliTime() - startWaitingTime)) {
            if(OperationManagerListeners.getCallbacks(false, true).size() > 0) {
                DebugLog.warn("waiting for operations to finish cancelling: "  + OperationManagerListeners.getCallbacks(false, true).size());
                ThreadUtilities.sleep(100);
            } else {
                break;
            }
        }
        if (OperationManagerListeners.getCallbacks(false, true).size() > 0) {
            DebugLog.error("some operations did not cancel on shutdown " + describeOperations(OperationManagerListeners.getCallbacks(false, true), originalRemoteNames));
        }
    }

    public static GeneiousAction getSelectionAction() {
        // Returns null once the weakly held action has been collected.
        return selectionAction.get();
    }

    /**
     * If an operation with id <code>id</code> exists, it returns it. Otherwise
     * null is returned
     */
    public static DocumentOperation getOperationById(String id) {
        return operationsById.get(id);
    }

    /**
     * @return a copy of {@link #selectedDocuments}
     */
    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        synchronized (selectionLock) {
            // The copy is made under the lock, so later selection updates do not change the
            // returned list.
            return new NullIgnoringList<AnnotatedPluginDocument>(selectedDocuments);
        }
    }
}
