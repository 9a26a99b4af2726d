/*
 * Fills a document list page by running a retrieve against one primary database service, plus any
 * extra writable services, and collecting what they deliver through per-service callbacks. The
 * constructor builds one RetrieveListCallback per service, kept in a map. populate() runs the
 * retrieves, marks each callback finished, settles the list status, wakes threads waiting on
 * populationLock, and drops each callback's strong owner reference. Callbacks validate, stamp and
 * add incoming documents, and turn service progress into status-bar messages. They also throw when
 * a service calls them after retrieve returns without having registered for later changes.
 * Removing and moving documents go through the writable service before the underlying list is
 * changed.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentListProvider;
import com.nordedex.core.documents.EditorPage;
import com.nordedex.core.documents.ListStatus;
import com.nordedex.core.services.ServiceUtilities;
import com.nordedex.core.services.SourceLookup;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.privateapi.PrivateApiHelper;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import jebl.util.ProgressListener;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

/**
 * A page whose contents come from database retrieves rather than from documents added by the user;
 * it also acts as the DocumentListProvider for moving documents between services.
 */
public class DatabaseServiceDocumentList extends EditorPage implements DocumentListProvider {

    /**
     * The service whose retrieve fills the list. It is also recorded as the source of every
     * accepted document and named in history entries for documents downloaded from it.
     */
    private DatabaseService databaseService;
    /**
     * Set only when the primary service is writable and not read-only. While it is null, removeAll
     * falls through to the base list and canMoveTo always refuses.
     */
    private WritableDatabaseService writableService = null;
    private Query query;
    private URN[] urns;
    /**
     * getStatus reports INTERRUPTED over this value whenever an interrupt is requested, so a
     * cancelled population never shows as POPULATING.
     */
    private ListStatus.Status status = ListStatus.Status.UNPOPULATED;
    /**
     * Set by interrupt(), by a failed retrieve, or when a callback reports cancellation. Once set,
     * addDocument drops incoming documents, and a later populate() call runs again instead of
     * waiting.
     */
    private boolean interrupted = false;
    /**
     * Together with complete, this decides what a second populate() call does: wait for the
     * running population, return at once, or start over.
     */
    private boolean started = false;
    private boolean complete = false;
    /**
     * Threads calling populate() while a population is running wait on this lock until
     * markComplete notifies them.
     */
    private final Object populationLock = new Object();
    private final Object statusLock = new Object();
    /**
     * Extra writable services that receive the same query as the primary service. Their callbacks
     * never pass property fields to the page.
     */
    private final List<WritableDatabaseService> writableServices;
    /**
     * When non-null, populate() fetches full documents for these summaries instead of running the
     * query. It also makes the start verb "Download" rather than "Search".
     */
    private AnnotatedPluginDocument[] summaryDocuments;
    private final StatusProvider statusProvider;
    
    /**
     * Set when populate() starts; callbacks read it to estimate remaining time.
     */
    long startTime;
    /**
     * Written by a callback's setFinalStatus, unless that callback is cancelled.
     */
    String finalStatus = null;
    Boolean finalSuccess = false;
    /**
     * One callback per service, keyed by the service object, so populate() can hand each retrieve
     * its own callback.
     */
    private final Map<DatabaseService, RetrieveListCallback> callbacks;

    @Override
    public String getFinalStatus() {
        return finalStatus;
    }

    @Override
    public boolean getFinalSuccess() {
        return finalSuccess;
    }


    /**
     * getStatus: the interrupt check is made first, so a cancel takes effect even while status
     * still says POPULATING.
     */
    @Override
    public ListStatus.Status getStatus() {
        if(isInterruptRequested()) {
            return ListStatus.Status.INTERRUPTED;
        }
        return status;

    }


    /**
     * Worked example: a local writable primary service with summary documents gives startVerb
     * "Download" and loadVerb "Load". A remote, non-writable service with a query gives "Search"
     * and "Download".
     */
    public DatabaseServiceDocumentList(DatabaseService databaseService, List<WritableDatabaseService> writableServices, Query query, URN[] urns, AnnotatedPluginDocument[] summaryDocuments, StatusProvider statusProvider) {
        this.writableServices = writableServices;
        this.summaryDocuments = summaryDocuments;
        this.statusProvider = statusProvider;
        this.databaseService = databaseService;
        if(databaseService instanceof WritableDatabaseService) {
            writableService = (WritableDatabaseService)databaseService;
            // A read-only writable service is handled like a non-writable one for removing and
            // moving documents.
            if(writableService.isReadOnly()) {
                writableService = null;
            }
        }
        this.query = query;
        this.urns = urns;
        boolean local = false;
        if(databaseService instanceof WritableDatabaseService) {
            local = ((WritableDatabaseService)databaseService).isLocal();
        }

        String startVerb = this.summaryDocuments != null ? "Download" : "Search";
        String loadVerb = local ? "Load" : "Download";

        callbacks = new HashMap<DatabaseService, RetrieveListCallback>();
        // A missing query counts as browsing a folder, which changes the results description the
        // callbacks report.
        boolean browse = query == null || query.isBrowse();

        // Only the primary service's callback passes property fields through to the page's table.
        callbacks.put(databaseService, new RetrieveListCallback(this, startVerb, loadVerb, true, browse));
        for(WritableDatabaseService service : writableServices) {
            callbacks.put(service, new RetrieveListCallback(this, startVerb, loadVerb, false, browse));
        }
    }

    /**
     * Checks the page's own interrupt state only, without asking the callbacks as
     * isInterruptRequested does. A callback's _isCanceled uses this version.
     */
    private boolean superIsInterruptRequested() {
        return super.isInterruptRequested();
    }

    @Override
    public synchronized boolean isInterruptRequested() {
        if(super.isInterruptRequested()) {
            return true;
        }
        for(RetrieveListCallback callback : callbacks.values()) {
            if(callback.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void moveDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService newPage, ProgressListener progress) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> toBeRemoved = new ArrayList<AnnotatedPluginDocument>();
        int count = documents.size();
        int i=0;
        for(AnnotatedPluginDocument document : documents) {
            if(progress.setProgress((double)i/(double)count) || progress.setMessage("moving document " + (i+1) + " of " + count)) {
                break;
            }
            i++;
            boolean moved = newPage.moveDocument(document, ProgressListener.EMPTY) != null;
            if(moved) {
                // Documents moved within the same service stay in this list, because they remain
                // part of its contents.
                if(newPage != databaseService) {
                    if(!toBeRemoved.add(document)) {
                        throw new DatabaseServiceException("failed to add document to destination list; URN is '"+document.getURN()+"'", false);
                    }
                }
            }
        }
        super.removeAll(toBeRemoved);
    }

    @Override
    public boolean removeAll(final Collection collection) {
        if(writableService != null) {
            String title = "Removing documents";
            final AtomicReference<ProgressListener> progressRef = new AtomicReference<ProgressListener>();
            final AtomicBoolean removedAny = new AtomicBoolean(false);
            Runnable removeTask = new Runnable() {
                @Override
                public void run() {
                    ProgressListener progress = progressRef.get();
                    int count = collection.size();
                    int i = 0;
                    boolean removed = false;
                    for(Object o : collection) {
                        // Progress runs 0, 0.2, 0.4, 0.6, 0.8 for five documents and never reaches
                        // 1 inside the loop; the ProgressFrame is completed separately.
                        progress.setProgress((double)i/count);
                        i++;
                        AnnotatedPluginDocument document = (AnnotatedPluginDocument)o;
                        try {
                            writableService.removeDocument(document, ProgressListener.EMPTY);
                            // The remove call comes before the || so it runs for every document,
                            // even after an earlier document was already removed.
                            removed = DatabaseServiceDocumentList.super.remove(document) || removed;
                            // Cancellation is checked only after a successful deletion, so a run
                            // of failing deletions continues until the end.
                            if(progress.isCanceled()) {
                                break;
                            }
                        } catch (DatabaseServiceException e) {
                            ErrorLogger.reportError("Failed to remove document(s)", e);
                        }
                    }
                    removedAny.set(removed);
                }
            };
            // On the event dispatch thread the task goes through DelayDialog with no progress
            // reporting. On any other thread it runs in place, behind a ProgressFrame whose cancel
            // button reads "Stop".
            if(EventQueue.isDispatchThread()) {
                progressRef.set(ProgressListener.EMPTY);
                DelayDialog.executeTask(null, title, removeTask);
            }
            else {
                ProgressFrame frame = new ProgressFrame(title, title);
                frame.setCancelButtonLabel("Stop");
                progressRef.set(frame);
                removeTask.run();
                frame.setComplete();
            }
            return removedAny.get();
        }
        return super.removeAll(collection);
    }

    /**
     * Checks that each search-result property names a field from searchResultFields and that its
     * value fits that field's type. A null property map is accepted. A type mismatch always
     * throws. An unknown code only logs a warning when running from a distribution and throws
     * otherwise. Example: field "score" with value type Integer and property "score" mapped to a
     * String throws.
     */
    private static void checkSearchResultProperties(Map<String, Object> searchResultProperties, List<DocumentField> searchResultFields) {
        if(searchResultProperties == null) return;
        for(Map.Entry<String, Object> entry : searchResultProperties.entrySet()) {
            String targetCode = entry.getKey();
            Object value = entry.getValue();

            boolean found = false;
            for(DocumentField field : searchResultFields) {
                String code = field.getCode();
                if(code.equals(targetCode)) {
                    Class<?> templateClass = field.getValueType();
                    if(!templateClass.isAssignableFrom(value.getClass())) {
                        throw new IllegalArgumentException("Property code " + targetCode + " is not the correct type for its document field " + templateClass + "," + value.getClass());
                    }
                    found = true;
                    break;
                }
            }
            if(!found) {
                String exceptionString = "Property code " + targetCode + " is not a defined field in DatabaseService.getSearchResultFields(). SearchResultFields=" + searchResultFields + " searchResultProperties=" + searchResultProperties;
                if(PrivateApiUtilities.isRunningFromADistribution()) {
                    DebugLog.warn(exceptionString);
                }
                else {
                    throw new IllegalArgumentException(exceptionString);
                }
            }
        }
    }

    /**
     * addCallCount counts every document that reaches the acceptance check; acceptedAddCount
     * counts only those ServiceUtilities.acceptsDocument lets into the list.
     */
    private static AtomicInteger addCallCount = PrivateApiHelper.createCounter("DatabaseServiceDocumentList._add1");
    private static AtomicInteger acceptedAddCount = PrivateApiHelper.createCounter("DatabaseServiceDocumentList._add2");

    /**
     * Receives one service's results for the page. It holds a strong owner reference until
     * populate() releases it, and a weak reference used for every access, so a finished list can
     * be garbage collected while a service keeps the callback for later changes.
     */
    private static class RetrieveListCallback extends RetrieveCallback {
        private DatabaseServiceDocumentList owner;
        private WeakReference<DatabaseServiceDocumentList> ownerRef;
        private String startVerb;
        private String loadVerb;
        private boolean browse;
        /**
         * acceptsChanges records registration for changes after retrieve. changesClosed is set
         * once the owner's change listeners have fired. retrieveFinished is set when the service's
         * retrieve has returned.
         */
        private boolean acceptsChanges;
        private boolean changesClosed;
        private boolean retrieveFinished = false;
        private boolean indeterminate = false;
        /**
         * True only for the primary service's callback; see setPropertyFields.
         */
        private final boolean propagatePropertyFields;

        /**
         * Called at the end of populate(). After this, acceptsChangesAfterRetrieveCompletes
         * throws, so services can only register while retrieve is running.
         */
        public void releaseOwner() {
            owner = null;
        }

        /**
         * Returns null once the list has been collected, so callers must check for null. After
         * retrieve has finished, it throws unless the service registered for later changes and
         * those changes have not been closed.
         */
        private DatabaseServiceDocumentList getOwner() {
            DatabaseServiceDocumentList list = ownerRef.get();
            if(retrieveFinished) {
                if(!acceptsChanges) {
                    throw new IllegalStateException("wantsChangesOccurringLater has not been called or the listeners have been " +
                            "notified that we are no longer interested in changes ");
                }
                if(changesClosed) {
                    throw new IllegalStateException("The listeners have been notified that we are no longer interested in changes " );
                }
            }

            return list;
        }

        /**
         * Throws if the database service calls this callback after returning from retrieve() without having
         * registered through {@link #acceptsChangesAfterRetrieveCompletes(org.virion.jam.util.SimpleListener)},
         * or after the callback has notified that it is no longer interested in changes.
         */
        private void checkCallbackState(boolean afterReturningFromRetrieve) {
            // Example: setPropertyFields passes false, so after retrieve has finished it reaches
            // the final throw even for a registered service. A registered service calling add,
            // which passes true, after retrieve skips every check until changes close. While
            // retrieve is still running, nothing throws.
            if(!afterReturningFromRetrieve || !acceptsChanges || changesClosed) {
                if(retrieveFinished) {
                    if(!acceptsChanges) {
                        throw new IllegalStateException("the database service should not call callback functions after it has " +
                                "returned from the retrieve function call unless it has checked that the result of " +
                                "acceptsChangesAfterRetrieveCompletes() is true.");
                    }
                    if(changesClosed) {
                        throw new IllegalStateException("the database service should not call callback functions after it has " +
                                "returned from the retrieve function call and it has been notified that the callback is no longer interested in changes. "+
                        "This callback has already fired the listener passed to acceptsChangesAfterRetrieveCompletes()" +
                                " to notify it is no longer interested in changes.");
                    }
                    else {
                        throw new IllegalStateException("the database service may not call this callback method after returning from the retrieve function call.");
                    }
                }
            }
        }

        public RetrieveListCallback(DatabaseServiceDocumentList owner, String startVerb, String loadVerb, boolean propagatePropertyFields, boolean browse) {
            this.propagatePropertyFields = propagatePropertyFields;
            this.owner = owner;
            this.startVerb = startVerb;
            this.loadVerb = loadVerb;
            this.browse = browse;
            ownerRef = new WeakReference<DatabaseServiceDocumentList>(owner);
        }

        /**
         * Folder browsing is described as "contents of folder"; searches leave the description to
         * the caller.
         */
        protected String getResultsDescription() {
            return browse ? "contents of folder" : null;
        }

        /**
         * statusSet stops progress updates from producing messages once the service has set its
         * own status. Either flag also suppresses the "Downloading started.." message on the first
         * document.
         */
        private boolean statusSet = false;
        private boolean progressSet = false;

        /**
         * A list that has been garbage collected counts as cancelled, so a service that keeps
         * running stops feeding a page that no longer exists.
         */
        protected boolean _isCanceled() {
            DatabaseServiceDocumentList list = ownerRef.get();
            if(list == null) {
                return true;
            }
            else {
                return list.superIsInterruptRequested();
            }
        }

        /**
         * Empty until the service calls setPropertyFields. While it is empty, any search-result
         * property is an unknown code to checkSearchResultProperties.
         */
        private List<DocumentField> propertyFields = Collections.emptyList();

        // listeners from the database services, fired once the owning list no longer wants changes
        private SimpleListenerManager changeListeners = new SimpleListenerManager();

        /**
         * Only the first listener installs a forwarder on the owner's change listeners; later
         * listeners join the same manager and fire with it. The owner fires the forwarder when it
         * is finalized, so registered services learn that the list is gone.
         */
        public synchronized boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
            if(owner == null) {
                throw new IllegalStateException("acceptsChangesAfterRetrieveCompletes must be called before returning from retrieve.");
            }
            // we always accept changes
            acceptsChanges = true;
            changeListeners.add(listener);
            if(changeListeners.size() == 1) {
                SimpleListener forwarder = new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        // fire the change event then set "changesClosed" to true so that if any DatabaseServices
                        // try to call callback functions after they have fired the change we throw an exception
                        changeListeners.fire();
                        changesClosed = true;
                    }
                };
                owner.addChangeListener(forwarder);
            }
            return true;
        }

        /**
         * Allowed after retrieve only for a registered service; it removes the document from the
         * owner's list if the owner still exists.
         */
        public void remove(AnnotatedPluginDocument doc) {
            checkCallbackState(true);
            DatabaseServiceDocumentList owner = getOwner();
            if(owner != null) {
                owner.remove(doc);
            }
        }

        /**
         * Adds one delivered document. Documents from a non-writable service must load and pass
         * confirmDocumentValid, and they get a "Downloaded" history entry; any that fail produce a
         * warning dialog and are dropped. Accepted documents are tagged with their source service
         * and checked against the property fields before being added. addDocument itself ignores
         * them once the list is interrupted.
         */
        protected final void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties)  {
            checkCallbackState(true);

            DatabaseServiceDocumentList owner = getOwner();
            if(owner == null) {
                return;
            }



            // Shows a first message quickly when the service reports neither status nor progress
            // before its first document.
            if(owner.isEmpty() && !statusSet && !progressSet) {
                owner.fireStatus(1, "Downloading started..");
            }

            if(!(owner.databaseService instanceof WritableDatabaseService)) {
                // check that the downloaded document can be loaded and is valid
                try {
                    document.getDocument();
                } catch (DocumentOperationException e) {
                    issueWarning("Downloaded document " + document.getName() + " cannot be loaded: " + e.getMessage(), "Failed to load document");
                    return;
                }
                final String error = document.confirmDocumentValid();
                if(error != null) {
                    issueWarning("The database returned an invalid document: "+ error, "Invalid Document");
                    return;
                }
                // record the download in the document history
                try {
                    DocumentHistory history = document.getDocumentHistory();
                    DocumentHistoryEntryImplementation entry = history.createDocumentHistoryEntry();
                    entry.addField("description", "Downloaded", "from " + owner.databaseService.getName());
                    entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    history.addHistoryEntry(entry, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The counters are updated outside the acceptance check, so their difference is the
            // number of rejected documents.
            addCallCount.incrementAndGet();
            if(ServiceUtilities.acceptsDocument(document, owner.databaseService)) {
                acceptedAddCount.incrementAndGet();
                SourceLookup.setSourceService(document, owner.databaseService);
                checkSearchResultProperties(searchResultProperties, propertyFields);
                owner.addDocument(document, searchResultProperties);
            }
            // State is checked again after the add, so a call that spans the end of retrieve or
            // the closing of changes still throws.
            checkCallbackState(true);
        }

        @Override
        public void setPropertyFields(List<DocumentField> tableFields, DocumentField mainDocumentField) {
            checkCallbackState(false);
            this.propertyFields = tableFields;

            if(propagatePropertyFields) {
                getOwner().setPropertyFields(tableFields, mainDocumentField);

            }
        }

        /**
         * Wraps a bare plugin document in an annotated document and sends it through the same
         * checks as any other add.
         */
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            checkCallbackState(true);
            _add(new AnnotatedDocumentImplementation(document), searchResultProperties);
        }


        /**
         * Marks status as set, which silences percentage messages from then on. A blank message is
         * replaced by describeStatus, using the page's current size as the count already added.
         */
        protected void _setStatus(String message, long count, boolean timeIsApproximate, long estimatedTimeToFinish, long bytesRemaining, long totalBytes) {
            checkCallbackState(false);
            statusSet = true;
            if(message == null || message.trim().length() == 0) {
                message = describeStatus(count, timeIsApproximate, getOwner().size(), estimatedTimeToFinish, bytesRemaining, totalBytes);
            }
            getOwner().fireStatus(1, message);
        }

        private double progress = 0;
        private String message = "";
        /**
         * Example: progress 0.456 with message "Fetching" shows "46% Fetching"; in indeterminate
         * mode it shows only "Fetching". Nothing is shown once the service has set an explicit
         * status.
         */
        private void updateProgressStatus() {
            progressSet = true;
            if(!statusSet) {
                int percent = (int)Math.round(100*progress);
                String message;
                if(indeterminate) {
                    message = this.message;
                }
                else {
                    message = "" + percent + "% " + this.message;
                }
                DatabaseServiceDocumentList owner = getOwner();
                if(owner != null) {
                    owner.fireStatus(1, message);
                }
            }
        }

        protected void _setProgress(double progress) {
            indeterminate = false;
            this.progress = progress;
            updateProgressStatus();
        }

        /**
         * Switching to indeterminate shows nothing by itself; the next _setMessage drops the
         * percentage, and the next _setProgress switches back.
         */
        protected void _setIndeterminateProgress() {
            indeterminate = true;
        }

        protected void _setMessage(String message) {
            this.message = message;
            updateProgressStatus();
        }

        /**
         * Only allowed during retrieve. A cancelled callback leaves the page's final status
         * unchanged.
         */
        @Override
        public void setFinalStatus(String message, boolean success) {
            checkCallbackState(false);
            if(isCanceled()) {
                return;
            }
            getOwner().finalStatus = message;
            getOwner().finalSuccess = success;
        }

        @Override
        public void issueWarning(String warning, String title) {
            checkCallbackState(true);
            if(isCanceled()) {
                return;
            }
            Dialogs.showMessageDialog(warning, title, null, Dialogs.DialogIcon.INFORMATION);
        }

        /**
         * Replaced with a new manager whenever the poll timer stops, so each listener fires at
         * most once.
         */
        SimpleListenerManager searchCancelledListeners = new SimpleListenerManager();

        /**
         * Polls every 150 ms. When retrieve finishes, the listeners are discarded without firing.
         * When the search is cancelled, they fire once. In both cases the timer then stops.
         */
        Timer cancelPollTimer = new NamedTimer("DatabaseServiceDocumentList" ,150, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(retrieveFinished) {
                    searchCancelledListeners = new SimpleListenerManager();
                    cancelPollTimer.stop();
                }
                else if(isCanceled()) {
                    searchCancelledListeners.fire();
                    searchCancelledListeners = new SimpleListenerManager();
                    cancelPollTimer.stop();
                }
            }
        });

        @Override
        public void addSearchCancelledListener(SimpleListener listener) {
            searchCancelledListeners.add(listener);
            if(!cancelPollTimer.isRunning()) {
                cancelPollTimer.start();
            }
        }

        public void removeSearchCancelledListener(SimpleListener listener) {
            searchCancelledListeners.remove(listener);
        }

        /**
         * Extrapolates the average time per document already added. Example: 20 s in, 10 of 50
         * added, gives 2000 ms each; 40 remain, so the finish is now + 80000 ms. A total of zero
         * or less gives 0. The count must be positive, which describeStatus ensures.
         */
        private long estimateFinishTime(long now, long count, long total, long startTime) {
            if(total > 0) {
                long timeSoFar = now-startTime;
                long timePerDocument = timeSoFar/count;
                long documentsRemaining = total-count;
                return now+(long)(timePerDocument*(double)documentsRemaining);
            }
            return 0;
        }

        /**
         * Rounds to the nearest kilobyte: 1536 bytes gives "2 KB", 1535 gives "1 KB". Thousands
         * are grouped by the default locale.
         */
        private String formatSize(long totalBytes) {
            long totalKb = (totalBytes+512)/1024;
            return String.format("%,d KB", totalKb);
        }

        /**
         * Builds a status line such as "Downloading document 4 of approx 100 - approx 9 mins
         * remaining". With no count, it shows either the number already loaded, for example
         * "Loaded 3 documents", or "Searching". A count of 1 shows "Loading document". Otherwise
         * it shows the position, capped at count.
         */
        private String describeStatus(long count, boolean timeIsApproximate, long actualDocumentCountAdded, long estimatedTimeToFinish, long bytesRemaining, long totalBytes) {
            String start;
            if(count <= 0) {
                if(actualDocumentCountAdded > 0) {
                    start = loadVerb + String.format("ed %,d document", actualDocumentCountAdded) + (actualDocumentCountAdded > 1 ? "s" : "");
                }
                else {
                    start = startVerb+"ing";
                }
            }
            else if(count == 1) {
                start = loadVerb+"ing document";
            }
            else {
                long documentToBeDownloaded = actualDocumentCountAdded+1;
                if(documentToBeDownloaded > count) {
                    documentToBeDownloaded = count;
                }
                start = loadVerb +String.format("ing document %,d of %s%,d ",
                documentToBeDownloaded,
                timeIsApproximate ? "approx " : "",
                count);
            }
            if(bytesRemaining > 0) {
                start += " - "+ formatSize(bytesRemaining) + " remaining";
            }
            String timeDescription;
            // In this branch the service's estimate is compared with the current time as a finish
            // time, and -1 means unknown. The later of the service's estimate and the page's own
            // wins. Example: 30 s in, 5 of 100 added gives 6000 ms each, so 570000 ms remain and
            // the line reads "approx 9 mins remaining".
            if(count > 1 && actualDocumentCountAdded > 0 && (estimatedTimeToFinish != -1 || count > 20)) {
                long now = System.currentTimeMillis();
                long estimate = estimateFinishTime(now, actualDocumentCountAdded, count, getOwner().startTime);
                if(estimate > estimatedTimeToFinish || estimatedTimeToFinish == -1) {
                    estimatedTimeToFinish = estimate;
                }
                // During the first minute, anything within 10 s is reported as "less than 10
                // secs", which hides short estimates that jump around.
                if(estimatedTimeToFinish - now <= 0 || (estimatedTimeToFinish - now <= 10000L && now - getOwner().startTime <= 60000L)) {
                    timeDescription = start+" - less than 10 secs remaining";
                }
                else {
                    timeDescription = start+" - approx "+ formatDuration(estimatedTimeToFinish-now) + " remaining";
                }
            }
            else {
                // In this branch a known estimate is formatted directly as a remaining duration.
                if(estimatedTimeToFinish != -1) {
                    if(estimatedTimeToFinish < 10000L) {
                        timeDescription = start+" - less than 10 secs remaining";
                    }
                    else {
                        timeDescription = start+" - "+ formatDuration(estimatedTimeToFinish) + " remaining";
                    }
                }
                else {
                    timeDescription = start + "...";
                }
            }
            return timeDescription;
        }

        /**
         * Called by populate() after the service's retrieve returns; from then on the state checks
         * apply.
         */
        public void markRetrieveFinished() {
            retrieveFinished = true;
        }
    }

    /**
     * Truncates to the largest unit: 59999 ms gives "59 secs", 90000 gives "1 min", 3600000 gives
     * "60 mins", 7200000 gives "2 hrs". Exactly 24 hours gives "24 hrs", while 25 hours gives "1
     * day".
     */
    private static String formatDuration(long millis) {
        int secs = (int)(millis/1000);
        if(secs < 60) {
            return secs + " secs";
        }
        int mins = secs/60;
        if(mins==1) {
            return "1 min";
        }
        if(mins>60) {
            int hrs = mins/60;
            if(hrs==1) {
                return "1 hr";
            }
            if(hrs>24) {
                int days = hrs/24;
                if(days==1) {
                    return "1 day";
                }
                return days + " days";
            }
            return hrs + " hrs";
        }
        return mins + " mins";

    }


    @Override
    public void populate() throws DatabaseServiceException {
        synchronized (populationLock) {
                if (started && !interrupted) {
                    while (!complete) {
                        DebugLog.trace("*********** list already started populating, but not complete yet");
                        try {
                            populationLock.wait();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        DebugLog.trace("*********** finished waiting");
                    }
                    return;
                }
                started = true;
                interrupted = false;
                complete = false;
            }
        startTime = System.currentTimeMillis();
        status = ListStatus.Status.POPULATING;
        long start = System.currentTimeMillis();
        DebugLog.debug("populating list");
        AtomicInteger actualDocumentCountAdded = new AtomicInteger(0);
        try {
        // Summary path: only the primary service is asked, for full documents matching the
        // summaries. Each result is passed to the primary callback's add.
        if(summaryDocuments != null) {
            RetrieveListCallback databaseCallback = callbacks.get(databaseService);
            RetrieveCallback customSearchCallback = new RetrieveCallback(databaseCallback) {
                @Override
                protected void _add(PluginDocument doc, Map<String, Object> searchResultProperties) {
                    _add(DocumentUtilities.createAnnotatedPluginDocument(doc), searchResultProperties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
                    int summaryIndex = databaseService.locateSummaryDocument(doc, summaryDocuments);
                    // A negative or out-of-range index means no matching summary, and the document
                    // is added unchanged.
                    if(summaryIndex >= 0 && summaryIndex < summaryDocuments.length) {
                        AnnotatedPluginDocument.DocumentNotes docNotes = doc.getDocumentNotes(true);
                        AnnotatedPluginDocument summaryDoc = summaryDocuments[summaryIndex];
                        AnnotatedPluginDocument.DocumentNotes summaryNotes = summaryDoc.getDocumentNotes(false);
                        List<DocumentNote> notes = summaryNotes.getAllNotes();
                        for(DocumentNote note : notes) {
                            docNotes.setNote(note);
                        }
                        docNotes.saveNotes();

                        // Example: summary "ABC123" and result "hemoglobin" become "ABC123
                        // (hemoglobin)"; a result already named "ABC123 v2" keeps its name.
                        if(!doc.getName().startsWith(summaryDoc.getName())) {
                            doc.setName(summaryDoc.getName() + " (" + doc.getName() + ")");
                        }
                    }
                    databaseCallback.add(doc, searchResultProperties);
                }
            };
            databaseService.retrieve(summaryDocuments, customSearchCallback, urns);
        }
        else {
            // Query path: the primary service runs first, then each writable service in turn, all
            // with the same query and URNs, on the calling thread.
            databaseService.retrieve(query, callbacks.get(databaseService), urns);
            for(DatabaseService service : writableServices) {
                service.retrieve(query, callbacks.get(service), urns);
            }
        }
        } catch (DatabaseServiceException e) {
            // A failing retrieve marks the list interrupted and wakes any waiting populate()
            // callers before the exception goes up.
            synchronized(statusLock) {
                interrupted = true;
                status = ListStatus.Status.INTERRUPTED;
            }
            markComplete();
            throw e;
        }
        // Marking every callback finished makes later service calls subject to the state checks. A
        // cancel in any callback makes the whole population count as interrupted.
        for(RetrieveListCallback callback : callbacks.values()) {
            callback.markRetrieveFinished();
            if(callback.isCanceled()) {
                interrupted = true;
            }
        }
        long total = System.currentTimeMillis() - start;
        if(total > 1000) {
            DebugLog.debug("took " + total + " milliseconds to load " + actualDocumentCountAdded + " documents");
        }
        synchronized(statusLock) {
            if(interrupted) {
                status = ListStatus.Status.INTERRUPTED;
            }
            else {
                status = ListStatus.Status.POPULATED;
            }
        }
        // Waiters are released first. After that, only weak references from the callbacks to this
        // list remain.
        markComplete();
        for (RetrieveListCallback callback : callbacks.values()) {
            callback.releaseOwner();
        }
    }

    /**
     * Synchronized so documents from several services are added one at a time. Documents arriving
     * after an interrupt are dropped.
     */
    private synchronized void addDocument(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        if(interrupted) {
            return;
        }
        addDocumentToList(document, searchResultProperties);
    }

    private void markComplete() {
        synchronized (populationLock) {
            complete = true;
            populationLock.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        DebugLog.trace("interrupts called");
        interrupted = true;
        super.interrupt();
    }


    /**
     * Status updates are passed through ThreadUtilities.invokeNowOrLater rather than sent
     * directly; code and message are final so the Runnable can capture them.
     */
    private void fireStatus(final int code, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(code, message);
            }
        });
    }

    /**
     * Checks whether the documents in this list can be moved to the given service.
     * @param page destination service
     * @return true if this list could move documents to <code>page</code>, false otherwise.
     */
    @Override
    public boolean canMoveTo(WritableDatabaseService page) {
        // The documents can only leave if this list's own service is writable.
        if(writableService == null) {
            return false;
        }
        if(page == null) {
            return false;
        }
        if(page.isReadOnly()) {
            return false;
        }
        // Moves are allowed within one database root. Between different roots, only
        // remote-to-local and local-to-remote moves are allowed; two distinct local roots, or two
        // distinct remote roots, are refused.
        WritableDatabaseService pageRoot = page.getDatabaseRoot();
        WritableDatabaseService thisRoot = writableService.getDatabaseRoot();
        if(thisRoot == pageRoot) {
            return true;
        }

        if(PrivateApiHelper.isRemoteRoot(thisRoot) && PrivateApiHelper.isLocalRoot(pageRoot)) {
            // moving from network to local
            return true;
        }
        if(PrivateApiHelper.isRemoteRoot(pageRoot) && PrivateApiHelper.isLocalRoot(thisRoot)) {
            // moving from local to network
            return true;
        }
        return false;
    }

    /**
     * Holds the forwarders installed by callbacks that registered for changes after retrieve.
     */
    SimpleListenerManager changeListeners = new SimpleListenerManager();

    private void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    @Override
    protected void finalize() throws Throwable {
        changeListeners.fire();
        super.finalize();
    }

}
