/*
 * Resolves document URNs to documents, duplicates documents through an XML round trip, saves
 * operation results through DocumentSaver, and brings documents into view in the main window's
 * database panels. findDocument checks the live document registry first, then scans the registered
 * writable services, and remembers URNs that no service had in a shared cache guarded by its own
 * monitor. goToDocuments relies on findDocument, may move or copy documents into a local folder,
 * and then selects them once the chosen services are shown. setImplementation must run once to
 * install the single shared instance behind both public facades. setMenuHelper must be called
 * before openDocumentsInNewWindow or showSaveAsDialog.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.OperationRerunner;
import com.nordedex.core.documents.DocumentEvents;
import com.nordedex.core.documents.DisplayableFieldXml;
import com.nordedex.core.documents.DisplayableFieldRegistry;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.FieldLists;
import com.nordedex.geneious.common.privateapi.PrivateServiceRegistry;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.SaveChangesPrompt;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.UrnCache;

import java.awt.event.ActionEvent;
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

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * An implementation of DocumentUtilities.Implementation and CoreDocumentUtilities.Implementation
 */
public class DocumentUtilitiesImplementation implements CoreDocumentUtilities.Implementation, DocumentUtilities.Implementation {
    /**
     * URNs that a full scan of every service failed to find, so repeated lookups of the same URN
     * skip the service scan; created with 1000 as its constructor argument. All reads and writes
     * synchronize on this object.
     */
    private static final UrnCache<URN> missingUrnCache = new UrnCache<URN>(1000);
    /**
     * Both a flag and a generation counter: 0 means the service listener is not yet registered,
     * the first lookup sets it to 1, and each added service bumps it again. Guarded by
     * missingUrnCache.
     */
    private static int listenerRegistrations = 0;

    /**
     * Private, so instances are only created by setImplementation.
     */
    private DocumentUtilitiesImplementation() {}

    public AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return findDocument(urn, false);
    }
    /**
     * Same lookup as getDocumentByURN, but a local URN that no service has does not trip the
     * Swing-thread assertion.
     */
    public AnnotatedPluginDocument getDocumentByURNFromWeakReference(final URN urn) {
        return findDocument(urn, true);
    }

    /**
     * Only works for AnnotatedDocumentImplementation instances; any other type throws
     * ClassCastException.
     */
    public void setURN(AnnotatedPluginDocument doc, URN urn) {
        ((AnnotatedDocumentImplementation)doc).setUrn(urn);
    }

    /**
     * Returns null for a null URN, a document flagged as deleted from its writable service, a
     * non-local URN missing from the registry, a URN cached as missing, or one no service returns.
     * lookOnlyInCacheFirst only changes whether the Swing-thread assertion fires for a miss.
     */
    private AnnotatedPluginDocument findDocument(URN urn, boolean lookOnlyInCacheFirst) {
        if(urn == null) {
            return null;
        }

        // The in-memory registry is consulted first and needs no service I/O, so documents already
        // loaded are found even when called from the Swing thread.
        AnnotatedPluginDocument result = DocumentEvents.getDocument(urn);
        
        if(result != null) {
            if(result.isDeletedFromWritableDatabaseService()) {
                //it is removed from the database service
                return null;
            }
            return result;
        }

        // Only local URNs go on to the service scan; a non-local URN is resolved from the registry
        // or not at all.
        if(!urn.isLocal()) {
            return null;
        }

        int missingUrnCacheGenerationId;
        synchronized (missingUrnCache) {
            // The listener is registered lazily on the first lookup that reaches this point, and
            // only once, because the counter is never zero again.
            if(listenerRegistrations == 0) {
                listenerRegistrations++;
                //a newly added service may contain documents cached as missing, so clear the cache
                PluginUtilities.addWritableDatabaseServiceRootListener(new PluginUtilities.WritableDatabaseServicesListener() {
                    public void serviceAdded(WritableDatabaseService service) {
                        synchronized (missingUrnCache) {
                            missingUrnCache.clear();
                            ++listenerRegistrations;
                        }
                    }
                });
            }
            if(missingUrnCache.contains(urn)) {
                return null;
            }
            // The generation is captured before the scan so a service added during the scan can be
            // detected afterwards. For example, the scan starts at generation 1, a service is
            // added and the counter becomes 2, and the miss is then not cached.
            missingUrnCacheGenerationId = listenerRegistrations;
        }

        boolean errorOccurred = false;
        // Services are tried in registry order and the first non-null document wins.
        for(WritableDatabaseService service : (List<WritableDatabaseService>) (List) PrivateServiceRegistry.getServices()) {
            try {
                // An empty or "." assigner marks a URN as local; such URNs are only looked up in
                // local services, so remote services are never queried for them.
                boolean isLocalUrn = urn.assigner.isEmpty() || urn.assigner.equals(".");
                //only check local services for urns with a local assigner
                if(!service.isLocal() && isLocalUrn){
                    continue;
                }
                AnnotatedPluginDocument result2 = service.getDocument(urn);
                if(result2 == null) {
                    // These assertions only run when assertions are enabled. A miss is tolerated
                    // on the Swing thread for a local URN looked up through the weak-reference
                    // variant, and also for callers allowed by isAllowedSwingThreadCaller.
                    if(SwingUtilities.isEventDispatchThread() && !isAllowedSwingThreadCaller()) {
                        if(!isLocalUrn || !lookOnlyInCacheFirst) {
                            assert false : "Should not call getDocumentByURN() from the Swing Thread - " +
                                    "it may do network I/O for a shared database for assigner.isLocalURN=" + isLocalUrn +
                                    " urn=" + urn;
                        }
                    }
                } else {
                    // Guards the invariant that a service must return the document with exactly
                    // the requested URN.
                    assert urn.equals(result2.getURN()) : "getDocumentByURN returned the wrong document!!! Got '"+
                            result2.getURN()+"' but expected '"+urn+"'";
                    if(SwingUtilities.isEventDispatchThread() && !isAllowedSwingThreadCaller()) {
                        assert false : "Should not call getDocumentByURN() from the Swing Thread - "+
                                "it may do network I/O for a shared database for assigner.isLocalURN="+isLocalUrn+
                                " urn="+urn;
                    }
                    return result2;
                }
            } catch (DatabaseServiceException e) {
                // An error means the URN may exist in a service that failed to answer, so the miss
                // must not be cached. The trace is only printed for services that are not shutting
                // down.
                errorOccurred = true;
                if(!service.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
            }
        }

        if(!errorOccurred) {
            //do not cache the missing urn if it might not actually be missing
            synchronized (missingUrnCache) {
                // Caches the miss only if no service was added since the generation was captured;
                // otherwise the new service could hold the document and the cache would hide it.
                if(missingUrnCacheGenerationId == listenerRegistrations) { //ensure that no new database has been added
                    missingUrnCache.containsOrAdd(urn); //cache the missing urn
                }
            }
        }
        DebugLog.log("getDocumentByURN("+urn+") = null");
        return null;
    }

    /**
     * Examines a single fixed stack frame, five levels up from getStackTrace, and allows only
     * three exact class and method pairs. The frame's position depends on the chain of calls that
     * leads here, so adding or removing a method between the public entry point and this check
     * changes which caller is examined. A stack of five or fewer frames returns false.
     */
    private boolean isAllowedSwingThreadCaller() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if(stackTrace.length > 5) {
            StackTraceElement caller = stackTrace[5];
            String className = caller.getClassName();
            String methodName = caller.getMethodName();
            DebugLog.trace("className="+className+ " methodName="+methodName);
            if("com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption".equals(className) && "getValueFromString".equals(methodName)) {
                return true;
            }
            if("com.nordedex.plugins.cloning.goldengate.GoldenGateSequenceWrapper".equals(className) && "<init>".equals(methodName)) {
                return true;
            }
            if("com.nordedex.iseek.application.BackwardsAndForwards$StateEntry".equals(className) && "isValid".equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing when construction is cancelled through the progress
     * listener.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progress) {
        AnnotatedPluginDocument annotatedPluginDocument = null;
        try {
            annotatedPluginDocument = new AnnotatedDocumentImplementation(pluginDocument, progress);
        } catch (DocumentOperationException.Canceled e) {
            /*ignore*/
        }
        return annotatedPluginDocument;
    }

    /**
     * Must not be called on the Swing thread. It saves into no specific service, passes null where
     * the other overloads pass a service, and always asks for the generated documents to be
     * returned.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(final List<AnnotatedPluginDocument> inputDocuments, boolean rerunnable, List<AnnotatedPluginDocument> generatedDocuments) {
        EdtUtilities.assertNotEventDispatchThread();

        // DocumentSaver receives its own copy, so the caller's list is not touched by the save.
        List<AnnotatedPluginDocument> generatedDocumentsCopy = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument generatedDocument : generatedDocuments) {
            generatedDocumentsCopy.add(generatedDocument);
        }
        return DocumentSaver.saveDocuments(null, inputDocuments, null, rerunnable, true, generatedDocumentsCopy, true, ProgressListener.EMPTY, true);
    }
    /**
     * Discards the result: returnAllGeneratedDocuments is false.
     */
    public void addGeneratedDocuments(final List<AnnotatedPluginDocument> inputDocuments, boolean rerunnable, List<AnnotatedPluginDocument> generatedDocuments, WritableDatabaseService service) {
        addGeneratedDocumentsInternal(inputDocuments, rerunnable, generatedDocuments, service, false);
    }
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(final List<AnnotatedPluginDocument> inputDocuments, boolean rerunnable, List<AnnotatedPluginDocument> generatedDocuments, WritableDatabaseService service) {
        return addGeneratedDocumentsInternal(inputDocuments, rerunnable, generatedDocuments, service, true);
    }

    /**
     * Refuses to run on the server, where results go through the operation callback. Under tests
     * it copies documents directly into the services. Otherwise it saves the input documents'
     * histories and delegates to DocumentSaver with the target service.
     */
    private List<AnnotatedPluginDocument> addGeneratedDocumentsInternal(final List<AnnotatedPluginDocument> inputDocuments, final boolean rerunnable, final List<AnnotatedPluginDocument> generatedDocuments, final WritableDatabaseService service, final boolean returnAllGeneratedDocuments)
    {
        if(Geneious.isServer()) {
            throw new IllegalStateException("This method should not be called on GeneiousServer.  " +
                    "Use the OperationCallback to return documents.");
        }

        // Under tests, each generated document is copied into the registered services, and nothing
        // goes through DocumentSaver. The copies are returned only when
        // returnAllGeneratedDocuments is true, otherwise null.
        if(TestGeneious.isRunningTest()) {
            // A failure to copy any document aborts the whole loop as a RuntimeException, so the
            // documents copied before it stay in the services.
            List<AnnotatedPluginDocument> unkeepableDocuments = new ArrayList<AnnotatedPluginDocument>(generatedDocuments);
            List<AnnotatedPluginDocument> keepableDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument unkeepableDocument : unkeepableDocuments) {
                try {
                    AnnotatedPluginDocument keepableDoc = PrivateServiceRegistry.getServices().addDocumentCopy(unkeepableDocument, ProgressListener.EMPTY);
                    keepableDocuments.add(keepableDoc);
                } catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            return returnAllGeneratedDocuments ?  keepableDocuments : null;
        }

        List<AnnotatedPluginDocument> generatedDocumentsCopy = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument generatedDocument : generatedDocuments) {
            generatedDocumentsCopy.add(generatedDocument);
        }

        // Each input document's history is saved before the generated documents are stored. A
        // failed save is only printed, and the remaining documents and the main save still go
        // ahead.
        for (AnnotatedPluginDocument document : inputDocuments) {
            try {
                document.getDocumentHistory().save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        
        return DocumentSaver.saveDocuments(null, inputDocuments, service, rerunnable, true, generatedDocumentsCopy, returnAllGeneratedDocuments, ProgressListener.EMPTY, true);
    }

    /**
     * Same as the throwing variant, but reports the failure to the user and returns null, and
     * never retains operation history.
     */
    public AnnotatedPluginDocument duplicateDocument(final AnnotatedPluginDocument documentToBeDuplicated, boolean duplicateReferencedDocuments) {
        try {
            return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(documentToBeDuplicated, duplicateReferencedDocuments);
        } catch (DocumentOperationException e) {
            ErrorLogger.report(e, false, "Failed to duplicate document", Dialogs.DialogIcon.INFORMATION);
        }
        return null;
    }

    public AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(final AnnotatedPluginDocument documentToBeDuplicated, boolean duplicateReferencedDocuments) throws DocumentOperationException {
        return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(documentToBeDuplicated, duplicateReferencedDocuments, false);
    }

    /**
     * Serializes the document to XML for the current major version and reloads it under a fresh
     * local URN. retainOperationHistory together with duplicateReferencedDocuments throws
     * UnsupportedOperationException. The document must be an AnnotatedDocumentImplementation, or
     * the cast throws ClassCastException.
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(final AnnotatedPluginDocument documentToBeDuplicated, boolean duplicateReferencedDocuments, final boolean retainOperationHistory) throws DocumentOperationException {
        if (retainOperationHistory && duplicateReferencedDocuments) {
            throw new UnsupportedOperationException();
        }
        Element xml;
        try {
            xml = ((AnnotatedDocumentImplementation) documentToBeDuplicated).toXMLForVersion(Geneious.getMajorVersion(), ProgressListener.EMPTY, false);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to duplicate document " + documentToBeDuplicated.getName(), e);
        }
        AnnotatedDocumentImplementation doc = new AnnotatedDocumentImplementation();
        try {
            doc.loadFromXmlWithUrn(xml, URN.generateUniqueLocalURN());
            if (!retainOperationHistory) {
                // Without this, the copy would still point to the operation records of the source
                // document, as if it had been produced or consumed by them.
                removeDescendandOperationRecordReferences(doc);
            }
            // Each strongly referenced document that can still be found is duplicated with the
            // same flag, so references of references are duplicated too. The copy's references are
            // then remapped to the new URNs and the copies are attached as its dependents. A
            // referenced URN that cannot be found gets no entry in the map.
            if (duplicateReferencedDocuments) {
                Map<URN, URN> documentsMap = new HashMap<URN, URN>();
                List<AnnotatedPluginDocument> linkedDocuments = new ArrayList<AnnotatedPluginDocument>();
                for (URN linkedUrn : doc.getStronglyReferencedDocuments()) {
                    AnnotatedPluginDocument linkedDocument = DocumentUtilities.getDocumentByURN(linkedUrn);
                    if (linkedDocument != null) {
                        AnnotatedPluginDocument duplicatedDocument = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(linkedDocument, duplicateReferencedDocuments);
                        linkedDocuments.add(duplicatedDocument);
                        documentsMap.put(linkedUrn, duplicatedDocument.getURN());
                    }
                }
                doc.changeReferencedDocumentURNs(documentsMap);
                doc.addDependentDocuments(linkedDocuments);
            }
        } catch (XMLSerializationException e) {
            // Only this specific message becomes a checked DocumentOperationException; any other
            // serialization failure escapes as a RuntimeException.
            if (e.getMessage().equals("original element does not exist")) {
                throw new DocumentOperationException("Failed to duplicate document", e);
            }
            throw new RuntimeException(e);
        }
        return doc;
    }
    /**
     * Clears the parent record and every descendant record. It iterates over a snapshot, so the
     * removals cannot disturb the loop even if the getter returns the live collection.
     */
    public static void removeDescendandOperationRecordReferences(AnnotatedDocumentImplementation doc) {
        doc.setParentOperationRecord(null);
        List<URN> descendantOperations = new ArrayList<URN>(doc.getDescendantOperationRecords());
        for (URN descendantOperationURN : descendantOperations) {
            doc.removeDescendantOperationRecord(descendantOperationURN);
        }
    }

    /**
     * Returns true without action for an empty list, and false as soon as any URN does not resolve
     * to a live document, or when there is no main window or no target service. True means a
     * service selection was requested; the documents are selected afterwards by the callback.
     */
    public boolean goToDocuments(List<URN> urns, final SequenceSelection documentSelectionToSet) {

        //we don't have to go anywhere
        if(urns.isEmpty()) {
            return true;
        }

        // Duplicates are removed, keeping first-occurrence order, only when no sequence selection
        // is requested; with a selection, the list is used as given.
        if(documentSelectionToSet == null){
            urns = new ArrayList<URN>(new LinkedHashSet<URN>(urns));    //Remove duplicates
        }

        //the documents to select once their services are shown
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        MainFrameHelper mainFrameHelper = ServicePanelManager.getMainFrameHelper();
        if (mainFrameHelper == null) {
            return false; // no main window (headless): nothing to show the documents in
        }
        //the service to download the document to.
        WritableDatabaseService destinationService = null;
        //urns which are in a service but not inside any of its folders
        List<URN> urnsToMoveToDestination = new ArrayList<URN>();
        //urns which are not in any service, so a copy is added
        List<URN> urnsToCopyToDestination = new ArrayList<URN>();
        //the services that contain the urns that we need to select
        final Set<WritableDatabaseService> services = new LinkedHashSet<WritableDatabaseService>();
        for(URN urn : urns) {
            AnnotatedPluginDocument documentByURN = getDocumentByURN(urn);
            if(documentByURN != null && !documentByURN.isDeletedFromWritableDatabaseService()) {
                boolean found = false;
                for(WritableDatabaseService service : (List<WritableDatabaseService>) (List) PrivateServiceRegistry.getServices()) {
                    try{
                        //check if the service contains the document anywhere within the service - not just inside a 
                        //top level directory.
                        if(service.containsDocumentAnywhereWithinDatabase(urn)) {
                            found = true;
                            WritableDatabaseService parentService = service.getDocumentLocation(urn);
                            //if this is the case then the urn is inside the service but it is not inside a top level directory
                            if(parentService == null) {
                                destinationService = service;
                                urnsToMoveToDestination.add(urn);
                            } else {
                                services.add(parentService);
                                documents.add(documentByURN);
                            }
                            break;
                        }
                    }catch(DatabaseServiceException e) {
                        e.printStackTrace();
                    }
                }

                // No service contains the document at all, so a copy will have to be added.
                if(!found) {
                    urnsToCopyToDestination.add(urn);
                }
            } else {
                return false;
            }
        }

        int documentsNotFound = 0;

        if(!urnsToMoveToDestination.isEmpty() || !urnsToCopyToDestination.isEmpty()) {

            // The prompt is singular when exactly one document needs moving or copying. Declining
            // turns all those documents into not-found ones for the count check further down,
            // instead of aborting the call.
            boolean documentsWillBeAdded = Dialogs.showYesNoDialog(urnsToMoveToDestination.size() + urnsToCopyToDestination.size() == 1 ?
                    "The document you have selected is not in your local folders.\nAdd it?" : "The documents you have selected are not in your local folders.\nAdd them?",
                    urnsToMoveToDestination.size() + urnsToCopyToDestination.size() == 1 ?
                            "Document not in local folder" : "Documents not in local folder",null, Dialogs.DialogIcon.QUESTION);
            if(!documentsWillBeAdded) {
                documentsNotFound = urnsToMoveToDestination.size() + urnsToCopyToDestination.size();
                urnsToMoveToDestination.clear();
                urnsToCopyToDestination.clear();
            }
        }

        //if there are non local documents then we have to save them to the local folder
        if(services.isEmpty() && (!urnsToMoveToDestination.isEmpty() || !urnsToCopyToDestination.isEmpty())) {
            GeneiousService selectedService = ServicePanelManager.getMainFrameHelper().getSelectedService() == null ? null : ServicePanelManager.getMainFrameHelper().getSelectedService().getService();
            if(!(selectedService instanceof WritableDatabaseService) || (destinationService != null && !selectedService.getUniqueID().startsWith(destinationService.getUniqueID()))) {
                destinationService = DocumentSaver.resolveDestination(true, destinationService, null, null);
                if(destinationService == null) {
                    return false;
                }
                services.add(destinationService);
            } else {
                services.add((WritableDatabaseService)selectedService);
            }
        }

        if(services.isEmpty()) {
            return false;
        }

        // The first service in insertion order receives all moves and copies. If found documents
        // already fixed a service, that service is used even when the candidate destination
        // differs.
        destinationService = services.iterator().next();
        for(URN urn : urnsToMoveToDestination) {
            AnnotatedPluginDocument documentByURN = getDocumentByURN(urn);
            if(documentByURN == null) {
                Dialogs.showMessageDialog("Could not find the document "+urn+".");
                return false;
            }
            try {
                destinationService.moveDocument(documentByURN, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e1) {
                ErrorLogger.report("Error selecting document", e1);
                e1.printStackTrace();
                return false;
            }
            documents.add(documentByURN);
        }

        // Copies are added to the destination, but the list of documents to select holds the
        // original document objects.
        for(URN urn : urnsToCopyToDestination) {
            AnnotatedPluginDocument documentByURN = getDocumentByURN(urn);
            try {
                destinationService.addDocumentCopy(documentByURN, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e1) {
                ErrorLogger.report("Error selecting document", e1);
                e1.printStackTrace();
                return false;
            }
            documents.add(documentByURN);
        }

        // Expected count is requested URNs minus declined ones. For example, with 3 URNs and 1
        // declined, 2 documents are expected; if only 1 was gathered, the message reports "1 out
        // of 3".
        if(documents.size() != (urns.size() - documentsNotFound)) {
            Dialogs.showMessageDialog("Not all documents are in the same folder, so could only select "+documents.size()+" out of "+urns.size());
        }

        // Runs after the services are shown and defers to the Swing thread. It acts only when the
        // selected panel shows exactly the same set of services, so a user who has since switched
        // panels is not redirected.
        Runnable callback = new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        ServicePanel panel = ServicePanelManager.getMainFrameHelper().getSelectedServicePanel();
                        if(panel instanceof DatabaseServicePanel) {
                            final DatabaseServicePanel dsp = (DatabaseServicePanel) panel;
                            if(new HashSet<Object>(dsp.getServices()).equals(services)) {
                                // If the same documents are already selected and no sequence
                                // selection is needed, switching to the documents tab is enough.
                                // Otherwise the user is first prompted about unsaved changes, and
                                // only then is the selection replaced.
                                if(documentSelectionToSet == null && dsp.getSelectedDocuments().equals(documents)) {
                                    dsp.getDocumentTablePanel().selectDocumentsTab();
                                } else {
                                    SaveChangesPrompt.prompt(documents, documentSelectionToSet);
                                    dsp.setSelectedDocumentsByURN(documents, true, false, true);
                                    // Bringing the window to the front and moving focus to the
                                    // table are skipped under tests.
                                    if(!TestGeneious.isRunningTest()) {
                                        GuiUtilities.getMainFrame().toFront();
                                        if(documentSelectionToSet == null) {
                                            dsp.getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        // Services without a registered ServiceEvents are silently left out of the selection.
        List<ServiceEvents> serviceEventsList = new ArrayList<ServiceEvents>();
        for(WritableDatabaseService service : services) {
            ServiceEvents serviceEvents = ServicePanelManager.getServiceById(service.getUniqueID());
            if(serviceEvents != null) {
                serviceEventsList.add(serviceEvents);
            }
        }

        mainFrameHelper.setSelectedServices(serviceEventsList, callback, false);

        return true;
    }

    /**
     * Must be called on the Swing thread. It only acts when the selected panel is a database
     * panel, clearing its selection by passing an empty list.
     */
    public void unselectDocuments() {

        EdtUtilities.assertEventDispatchThread();
        ServicePanel panel = ServicePanelManager.getMainFrameHelper().getSelectedServicePanel();
        if(panel instanceof DatabaseServicePanel) {
            final DatabaseServicePanel dsp = (DatabaseServicePanel) panel;
            dsp.setSelectedDocumentsByURN(Collections.<AnnotatedPluginDocument>emptyList(), true, true, true);
        }
    }

    /**
     * When assignNewUrn is false, a null URN is passed to the parser.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider elementProvider, boolean assignNewUrn) throws XMLSerializationException {
        URN urn = assignNewUrn ? URN.generateUniqueLocalURN() : null;
        return DisplayableFieldXml.parseDocument(xml, elementProvider, urn);
    }

    /**
     * The new URN is a unique local URN built from newLocalName.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(final Element xml, ElementProvider elementProvider, String newLocalName) throws XMLSerializationException {
        URN urn = URN.generateUniqueLocalURN(newLocalName);
        return DisplayableFieldXml.parseDocument(xml, elementProvider, urn);
    }

    public AnnotatedPluginDocument createAnnotatedPluginDocument(final Element xml, ElementProvider elementProvider, final URN newUrn) throws XMLSerializationException {
        return DisplayableFieldXml.parseDocument(xml, elementProvider, newUrn);
    }

    /**
     * Requires setMenuHelper to have been called; otherwise it throws IllegalStateException. The
     * window receives a copy of the list.
     */
    public void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        if (menuHelper == null) {
            throw new IllegalStateException("Geneious not initialized");
        }
        DocumentTable.openDocumentsInNewWindow(null, new ArrayList<AnnotatedPluginDocument>(documents), getMenuHelper(), null);
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return OperationRegistry.getSelectedDocuments();
    }

    public static MainMenuManager getMenuHelper() {
        return menuHelper;
    }

    public static void setMenuHelper(MainMenuManager menuHelper) {
        DocumentUtilitiesImplementation.menuHelper = menuHelper;
    }

    /**
     * Shared by all instances and set during start-up; getMenuHelper returns null until then.
     */
    private static MainMenuManager menuHelper;

    private static boolean implementationSet = false;

    /**
     * Synchronized and idempotent, so repeated calls install nothing new. Each facade receives its
     * own instance, but every instance shares the static state of this class.
     */
    public static synchronized void setImplementation() {
        if (!implementationSet) {
            DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            CoreDocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            implementationSet = true;
        }
    }

    public void rerunOperation(OperationRecordDocument operationRecord, ProgressListener progress) throws DocumentOperationException {
        OperationRerunner.run(operationRecord, progress);
    }

    @Override
    public void rerunOperation(OperationRecordDocument operationRecord, ProgressListener progress, List<AnnotatedPluginDocument> inputDocuments) throws DocumentOperationException {
        OperationRerunner.run(operationRecord, progress, inputDocuments);
    }

    /**
     * Depends on setMenuHelper having been called, because it dereferences the menu helper without
     * a check.
     */
    public boolean showSaveAsDialog(JComponent parent) {
        return getMenuHelper().getStandardActions().showSaveAs(new ActionEvent(this, -1, ""), parent);
    }

    public List<DocumentField> getAllDisplayableFields() {
        return DisplayableFieldRegistry.getAllFields();
    }

    /**
     * Codes of these fields are always reported as never editable, regardless of the exemption
     * list.
     */
    private static List<DocumentField> neverEditableFields = Arrays.asList(DocumentField.SEQUENCE_COUNT, DocumentField.SEQUENCE_LENGTH, DocumentField.NUCLEOTIDES_COUNT, DocumentField.MINIMUM_SEQUENCE_LENGTH, DocumentField.MAXIMUM_SEQUENCE_LENGTH, DocumentField.REFERENCE_SEQUENCE_NAME, DocumentField.CONSENSUS_SEQUENCE_LENGTH, DocumentField.URN_FIELD);
    /**
     * Codes exempt from the second check in isFieldNeverEditable.
     */
    private static List<String> editableCodeExemptions = Arrays.asList(DocumentField.MOLECULE_TYPE_FIELD.getCode(), DocumentField.NOTES.getCode(), DocumentField.TOPOLOGY_FIELD.getCode(), PluginDocument.MODIFIED_DATE_FIELD.getCode(), DocumentField.SEQUENCE_TYPE.getCode());

    /**
     * A code is never editable if it belongs to the fixed list, or if it matches a field in the
     * general field list and is not exempt. An exempt code is reported as never editable only when
     * it is also in the fixed list.
     */
    public boolean isFieldNeverEditable(String code) {
        for(DocumentField field : neverEditableFields) {
            if(code.equals(field.getCode())) {
                return true;
            }
        }
        List<DocumentField> fields = (List<DocumentField>) (List) FieldLists.getFieldsOf((Class) null);
        for(DocumentField field : fields) {
            if(field.getCode().equals(code) && !editableCodeExemptions.contains(field.getCode())) {
                return true;
            }
        }
        return false;
    }
}
