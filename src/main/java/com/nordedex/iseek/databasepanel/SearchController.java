/*
 * Runs database searches and document downloads as background tasks and reports their progress
 * through one shared status provider. Both search and download go through startTask. It builds a
 * document list, cancels the task started before, and submits a new task. That task's execute
 * method populates the list, sets its final status, finishes the matching search model and calls
 * back. A helper thread started with each task polls the list for an interrupt request, so a
 * cancel is reported while populate may still be running. The list is returned once the task is
 * submitted.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.ListStatus;
import com.nordedex.core.documents.SearchResults;
import com.nordedex.core.documents.RetrievableDocumentList;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.panels.StatusProvider;

import unnamed.BackgroundTask;
import unnamed.TaskExecutor;

/**
 * Controls the search requirements for the main panel
 *
 */
public class SearchController {
    /**
     * One model per search mode. startTask chooses, by the query's type, the one whose
     * finishSearch is called when a task ends.
     */
    private final SearchModel basicModel;
    private final SearchModel advancedModel;

    private final DatabaseService databaseService;
    private final List<WritableDatabaseService> writableServices;
    /**
     * Last task started by startTask. Each call cancels it and removes it from the executor before
     * replacing it.
     */
    private BackgroundTask currentTask = null;
    /**
     * Shared by every task: start messages use code 1, completion and cancel use code 0, and
     * failure uses code 2.
     */
    private StatusProvider statusProvider = new StatusProvider.Helper();

    public SearchController(DatabaseService databaseService, List<WritableDatabaseService> listOfWritableServices) {
        this.databaseService = databaseService;
        writableServices = listOfWritableServices;
        basicModel = new SearchModel();
        advancedModel = new SearchModel();
    }

    public SearchModel getBasicModel() {
        return basicModel;
    }

    public SearchModel getAdvancedModel() {
        return advancedModel;
    }

    /**
     * Passes a null query, so the task is labelled Download, reports Downloading..., and finishes
     * no search model.
     */
    public RetrievableDocumentList download(DatabaseService service, AnnotatedPluginDocument[] pluginDocuments, final SearchCallback callback) {
        return startTask(service, writableServices, null, pluginDocuments, callback);
    }

    private DatabaseServiceDocumentList startTask(final DatabaseService service, final List<WritableDatabaseService> writableServices, final Query query, AnnotatedPluginDocument[] pluginDocuments, final SearchCallback callback){
        // A null service gives null and leaves any running task untouched.
        if (service == null){
            return null;
        }        
        final DatabaseServiceDocumentList documentList = new DatabaseServiceDocumentList(service, writableServices, query, new URN[0], pluginDocuments, statusProvider);

        // Cancel and drop the previous task first, so an earlier search cannot keep filling
        // results or firing status after a new one begins.
        if (currentTask != null){
            currentTask.cancel();
            TaskExecutor.remove(currentTask);
            currentTask = null;
        }
        // done ends the cancel checker's loop. The checker sets it on cancel, and execute sets it
        // on success or failure.
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicBoolean populateDone = new AtomicBoolean(false);
        // Stays null for a download, so no model is finished there. A BasicSearchQuery maps to the
        // basic model; advanced terms and compound queries map to the advanced one.
        final AtomicReference<SearchModel> reference = new AtomicReference<SearchModel>(null);
        if (query instanceof BasicSearchQuery){
            reference.set(basicModel);
        } else if (query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery){
            reference.set(advancedModel);
        }

        // Browse queries count as non-searches, like downloads, and get the action name Download.
        final boolean mySearch = query != null && !query.isBrowse();
        final boolean isLocal;
        // Only writable services can report being local. A local service shows Loading... instead
        // of Searching..., and its final status gets no "completed" prefix.
        if(service instanceof WritableDatabaseService) {
            isLocal = ((WritableDatabaseService)service).isLocal();
        } else {
            isLocal = false;
        }
        final String action = mySearch ? "Search" : "Download";

        final BackgroundTask task = new BackgroundTask(service.getName(), action, BackgroundTask.HIGH_PRIORITY) {

            // polls for a cancel request until the task has finished
            private final Runnable cancelChecker = new Runnable() {
                public void run() {
                    // Checks every 100 ms. A cancel is reported here, with the count retrieved so
                    // far, because execute may still be inside populate.
                    while(!done.get()) {

                        if (documentList.isInterruptRequested()) {
                            fireStatus(0, action + " canceled - Retrieved " + documentList.size() + " results");
                            if (reference.get() != null) {
                                reference.get().finishSearch();
                            }
                            done.set(true);
                            break;
                        }
                        // An interrupted sleep is ignored; the loop ends only through done.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
            private final Thread cancelThread = new Thread(cancelChecker, "Retrieve Cancel Checker");

            {
                // The checker thread starts when the task object is built, before it is submitted.
                cancelThread.start();
            }

            protected State execute(){
                long start = System.currentTimeMillis();
                boolean failed = false;

                try {
                    documentList.populate();
                    populateDone.set(true);
                } catch (DatabaseServiceException e) {
                    populateDone.set(true);
                    // Errors are reported only if no cancel was requested and the service is not
                    // shutting down. Otherwise failed stays false and the interrupt check below
                    // decides the outcome.
                    if (!documentList.isInterruptRequested()){
                        if (!service.hasShutdownOrStartedShuttingDown()) {
                            e.printStackTrace();
                            String errorMessage = action + " failed - " + e.getUserMessage();
                            // Network errors get a hint about proxy settings and connectivity.
                            if(e.isNetworkConnectionError()) {
                                errorMessage += "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection" +
                                        " or the database server is temporarily unavailable. Proxy server settings are available in the preferences under \"General\".";
                            }

                            String additionalInformation = e.getMessage();
                            // The raw message is appended only when it differs from the user
                            // message.
                            if(additionalInformation != null && !additionalInformation.equals(e.getUserMessage())) {
                                errorMessage += "\n\nAdditional information: " + additionalInformation;
                            }

                            DatabaseServiceException silentException = new DatabaseServiceException(e.getCause() != null ? e.getCause() : e, errorMessage, e.isNetworkConnectionError());
                            // A message equal to "canceled" in any case is not logged, but the
                            // task is still marked failed.
                            if(additionalInformation == null || !additionalInformation.equalsIgnoreCase("canceled")) {
                                ErrorLogger.log(silentException, true, action + " Failed", Dialogs.DialogIcon.ERROR);
                            }
                            failed = true;
                        }
                    }
                }
                finally {
                    // Runs after both a successful and a failed populate.
                    com.nordedex.geneious.common.privateapi.PrivateApiState.setActive(false);
                }

                String statusText = "";

                // Example: a remote search whose list reports success with final status "12
                // results" shows "Search completed 12 results". An unsuccessful final status
                // replaces the text entirely, and a local service starts from an empty string.
                if (!isLocal) {
                    statusText = action + " completed";
                }

                State status = COMPLETED;
                // Interrupt takes precedence over failure and success. done is not set here
                // because the cancel checker sets it and fires the cancel status.
                if (documentList.isInterruptRequested()) {
                    status = INTERRUPTED;
                    documentList.setStatus(ListStatus.Status.INTERRUPTED);
                    if (callback != null){
                        callback.finished(true);
                    }
                } else if (failed) {
                    status = FAILED;
                    fireStatus(2, action + " failed");
                    if (reference.get() != null) {
                        reference.get().finishSearch();
                    }
                    // A failed list also gets status INTERRUPTED; only the callback's false
                    // argument marks it as a failure.
                    documentList.setStatus(ListStatus.Status.INTERRUPTED);                    
                    done.set(true);
                    if (callback != null){
                        callback.finished(false);
                    }
                } else {
                    if(documentList.getFinalStatus() != null) {
                        if(documentList.getFinalSuccess()) {
                            statusText += " " + documentList.getFinalStatus();
                        }
                        else {
                            statusText = documentList.getFinalStatus();
                        }
                    }
                    fireStatus(0, statusText);
                    if (reference.get() != null) {
                        reference.get().finishSearch();
                    }
                    documentList.setStatus(ListStatus.Status.POPULATED);
                    done.set(true);
                    if (callback != null){
                        callback.finished(true);
                    }
                }
                return status;
            }
        };
        // The start message and currentTask are set after submission, and the list is returned for
        // the caller to watch while it fills.
        TaskExecutor.submit(task);
        String statusMessage;

        if (mySearch){
            statusMessage = isLocal ? "Loading..." : "Searching...";
        } else{
            statusMessage = "Downloading...";
        }
        fireStatus(1, statusMessage);
        currentTask = task;

        return documentList;
    }

    /**
     * Null and unrecognised query types are rejected first. Any exception from starting the task
     * is rethrown with only its message. No callback is passed, so completion is seen through the
     * list and the status provider.
     */
    public SearchResults search(Query query) throws DatabaseServiceModelException {
        if(!(query instanceof AdvancedSearchQueryTerm) && !(query instanceof CompoundSearchQuery)
                && !(query instanceof BasicSearchQuery)) {
                throw new DatabaseServiceModelException("Query is not a recognised type");

            }
        try {
            return startTask(databaseService, writableServices, query, null, null);
        } catch (Exception e) {
            throw new DatabaseServiceModelException(e.getMessage());
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Called from the caller's thread, the task and the cancel-checker thread, so delivery goes
     * through ThreadUtilities.invokeNowOrLater rather than calling listeners directly.
     */
    final void fireStatus(final int statusCode, final String status) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(statusCode, status);                
            }
        });
    }

    /**
     * Receives true on success or cancel, and false on a reported failure.
     */
    public static abstract class SearchCallback {
        public abstract void finished(boolean success);
    }
}
