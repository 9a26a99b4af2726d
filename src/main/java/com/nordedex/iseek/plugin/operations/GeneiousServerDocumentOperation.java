/*
 * Runs a wrapped document operation as a job on a remote server. A first run copies inputs that
 * are not already in the destination database into it, rewrites their URNs in the serialized
 * options, submits the job and stores its id as resumable state. A resumed run rebuilds the job
 * from that state instead. Both paths then poll a forwarding listener once a second until the
 * server reports full progress or the user cancels. Cancelling asks the server to cancel the job;
 * otherwise results are imported and selected if the user's selection has not changed meanwhile.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Wraps another {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} and makes its jobs
 * run on a remote Geneious Server instead
 *
 */
public class GeneiousServerDocumentOperation extends DocumentOperation{

    /**
     * Server that receives the job and that is later asked for its progress, cancellation or
     * results.
     */
    private GeneiousServerService server;

    /**
     * Wrapped operation whose work is sent to the server; it also supplies the id, name, options
     * and generator flag reported by this wrapper.
     */
    private DocumentOperation operation;

    private static final String SERVER_NAME_PREFIX = "GeneiousServer";
    private static final String SEPARATOR = ".";

    public GeneiousServerDocumentOperation(GeneiousServerService server, DocumentOperation operation) {
        this.server = server;
        this.operation = operation;
    }

    /**
     * Fails fast unless the options are the remote wrapper type, which carries the wrapped
     * operation's own options and an optional results database.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                                 Options options, SequenceSelection selection, OperationCallback callback)
            throws DocumentOperationException
    {
        if(!(options instanceof RemoteServiceOperationOptions)) {
            throw new IllegalStateException("Options used with GeneiousServerDocumentOperation should be an " +
                    "instance of RemoteServiceOperationOptions, was "+options.getClass().getName());
        }

        RemoteServiceOperationOptions remoteOperationOptions = (RemoteServiceOperationOptions) options;
        Options actualOperationOptions = remoteOperationOptions.getOperationOptions();

        // Non-null only when an earlier run already submitted the job and saved its id through the
        // callback.
        Element queuedJobId = callback.getResumableState();
        Job job;

        // Splits reported progress into two subtasks weighted 0.1 for submitting or resuming and
        // 0.9 for the server's own progress.
        CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, 0.1, 0.9);
        // Snapshot compared in downloadResults to decide whether selecting the results would
        // override a newer user selection.
        int selectionChangeCount = OperationRegistry.getSelectionChangeCount();

        if(queuedJobId == null) {
            job = submitJob(annotatedDocuments, selection, callback, remoteOperationOptions, actualOperationOptions, compositeListener);
        } else {
            // A resumed job's results are selected only if the registry's count happens to equal
            // -1.
            selectionChangeCount = -1;
            compositeListener.beginSubtask("Resuming job state...");
            try {
                job = new Job(queuedJobId);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Failed to resume server operation. Could not deserialize job state", e);
            }
        }

        compositeListener.beginSubtask();
        compositeListener.setMessage("Requesting progress from server...");
        // Ties the server job id to this run through the callback.
        callback.setRemoteJobId(server, job.jobId);
        ForwardingProgressListener progressForwardListener = new ForwardingProgressListener(compositeListener);
        server.addProgressListener(job.jobId, progressForwardListener);
        // Only a forwarded progress of exactly 1.0 ends the wait, so a server that never reports
        // completion keeps this loop running until the user cancels.
        while (!progressForwardListener.finished && !progressForwardListener.isCanceled()) {
            ThreadUtilities.sleep(1000);
        }

        if(progressForwardListener.isCanceled()) {
            try {
                server.cancelJob(Collections.singletonList(job.jobId));
            } catch (GeneiousRemoteService.SomeJobsFailedException e) {
                // A failed server-side cancel only shows a warning; no exception is thrown and the
                // method returns normally.
                Dialogs.showMessageDialog("Operation was cancelled locally but failed to cancel on the server.  \n\n" +
                        "<b>The operation can be cancelled from the Operations table the next time you connect to Geneious Server</b>\n\n" +
                        "<strong>Reason</strong>:\n" + e.getMessage(), "Failed to Cancel Operation on Server", null, Dialogs.DialogIcon.WARNING);

            }
        } else {
            // Without an explicit results database, results go to the database that holds the
            // first input document.
            WritableDatabaseService destination = remoteOperationOptions.getResultsService();
            if(destination == null) {
                destination = findDestinationService(annotatedDocuments);
            }
            compositeListener.setMessage("Downloading results from server...");
            downloadResults(destination, job, selectionChangeCount);
        }
    }

    /**
     * Returns a job that has already been saved as resumable state; a null job id from the server,
     * or any I/O, database or XML failure, becomes a DocumentOperationException.
     */
    private Job submitJob(AnnotatedPluginDocument[] annotatedDocuments, SequenceSelection selection,
                          OperationCallback callback, RemoteServiceOperationOptions remoteOperationOptions,
                          Options actualOperationOptions, CompositeProgressListener compositeListener)
            throws DocumentOperationException
    {
        Job job;
        try {
            // Options are serialized to XML and then to a temporary file so that input URNs inside
            // them can be rewritten as text once copies exist.
            Element optionsXml = actualOperationOptions.valuesToXML("XMLSerialisableRootElement");
            File temporaryFile = GeneiousServerOperationUtilities.writeFileForElement(optionsXml);

            List<AnnotatedPluginDocument> originalDocumentList = Arrays.asList(annotatedDocuments);
            Set<URN> urnsReferencedByOptions = GeneiousServerOperationUtilities.getUrnsReferencedByOptions(optionsXml);

            // Option-referenced documents are placed ahead of the inputs so that they are also
            // considered for copying.
            List<AnnotatedPluginDocument> documentsNotRequiredForOperation = GeneiousServerOperationUtilities.getDocumentsWithUrnOnlyInOptions(originalDocumentList, urnsReferencedByOptions);
            List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>(documentsNotRequiredForOperation);
            allDocuments.addAll(originalDocumentList);

            WritableDatabaseService destination  = remoteOperationOptions.getResultsService();
            if(destination == null) {
                destination = findDestinationService(annotatedDocuments);
            }

            // Any document whose database is not the destination, compared by identity, must be
            // copied; the set drops duplicates between the two lists.
            Set<AnnotatedPluginDocument> documentsToCopy = new HashSet<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument annotatedPluginDocument : allDocuments) {
                if(annotatedPluginDocument.getDatabase() == destination) {
                    continue;
                }
                documentsToCopy.add(annotatedPluginDocument);
            }
            // When everything is already in the destination, the original inputs and unmodified
            // options are sent.
            List<AnnotatedPluginDocument> allDocumentsWithCopies = originalDocumentList;
            if(!documentsToCopy.isEmpty()) {
                allDocumentsWithCopies = copyDocumentsToService(annotatedDocuments, actualOperationOptions, temporaryFile, documentsNotRequiredForOperation, destination, documentsToCopy);
            }

            compositeListener.beginSubtask("Submitting job to server");

            String jobId = server.runDocumentOperationRemotely(operation, actualOperationOptions, allDocumentsWithCopies,
                    selection, compositeListener);

            if (jobId == null) {
                throw new DocumentOperationException("Failed to submit job to server");
            }
            job = new Job(jobId);
            // Saved at once so that a run interrupted while waiting can resume from this job id.
            callback.setResumableState(job.toXML());
            return job;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to handle documents for exporting to Geneious Server: "+e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to copy input documents to destination for operation on Geneious Server", e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("Failed to submit operation options to Geneious Server", e);
        }
    }

    /**
     * Each input in the copy set is replaced, in its original position, by its copy in the
     * destination; option-only documents are copied but left out of the returned list. Every
     * old-to-new URN pair is recorded, then the options file is rewritten and reloaded into the
     * options. Example: an input with URN A copied as URN B maps A to B, so the options then point
     * at B.
     */
    private List<AnnotatedPluginDocument> copyDocumentsToService(AnnotatedPluginDocument[] annotatedDocuments, Options actualOperationOptions, File temporaryFile, List<AnnotatedPluginDocument> documentsNotRequiredForOperation, WritableDatabaseService destination, Set<AnnotatedPluginDocument> documentsToCopy) throws DatabaseServiceException, IOException, JDOMException, DocumentOperationException {
        Map<String, String> urnStringToUrnString = new HashMap<String, String>();
        List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            AnnotatedPluginDocument copiedDocument = annotatedDocument;
            if(documentsToCopy.contains(annotatedDocument)) {
               copiedDocument = destination.addDocumentCopy(annotatedDocument, ProgressListener.EMPTY);
               urnStringToUrnString.put(annotatedDocument.getURN().toString(), copiedDocument.getURN().toString());
            }
            allDocuments.add(copiedDocument);
        }
        for (AnnotatedPluginDocument annotatedPluginDocument : documentsNotRequiredForOperation) {
            if(documentsToCopy.contains(annotatedPluginDocument)) {
                // This copy is made only so the options can reference it through the URN map.
                AnnotatedPluginDocument copiedDocument = destination.addDocumentCopy(annotatedPluginDocument, ProgressListener.EMPTY);
                urnStringToUrnString.put(annotatedPluginDocument.getURN().toString(), copiedDocument.getURN().toString());
            }
        }
        // Runs after every copy so that the map is complete before the text replacement.
        GeneiousServerOperationUtilities.replaceStringsInTextFile(temporaryFile, urnStringToUrnString);
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(temporaryFile, actualOperationOptions, null, null);
        return allDocuments;
    }

    /**
     * Relays server progress to the composite listener and turns a progress of 1.0 into the
     * finished flag read by the polling loop.
     */
    private static class ForwardingProgressListener extends ProgressListener {
        private ProgressListener delegate;

        /**
         * Volatile so that a write from another thread is seen by the polling loop.
         */
        private volatile boolean finished = false;

        private ForwardingProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
            // Only exactly 1.0 counts; a value of 0.999 keeps the loop waiting.
            if(fractionComplete == 1.0) {
                finished = true;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        /**
         * Cancellation comes from the local listener, which lets the polling loop notice a user
         * cancel.
         */
        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    /**
     * Asks every writable root database where the first input document lives and keeps the last
     * non-null answer. Roots that throw are skipped, and if no root knows the document an
     * exception is thrown.
     */
    private WritableDatabaseService findDestinationService(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        WritableDatabaseService destination = null;

        for (WritableDatabaseService service : PluginUtilities.getWritableDatabaseServiceRoots()) {
            try {
                WritableDatabaseService docLocation = service.getDocumentLocation(annotatedDocuments[0].getURN());
                if(docLocation != null) {
                    destination = docLocation;
                }
            } catch (DatabaseServiceException ignored) {
            }
        }
        if(destination == null) {
            throw new DocumentOperationException("Failed to get destination using input documents");
        }
        return destination;
    }

    /**
     * Imports the job's results into the destination. An empty result shows an information dialog;
     * otherwise the results are selected only when the selection count still equals the snapshot.
     */
    private void downloadResults(WritableDatabaseService destination, Job job, final int selectionCountOnStart) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = server.importResults(destination, job.jobId);
        if(results.isEmpty()) {
            Dialogs.showMessageDialog("The operation produced no result documents.", "No results", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            if(selectionCountOnStart != OperationRegistry.getSelectionChangeCount()) {
                return; // The user has selected something else.  Don't select the results
            }

            List<URN> urns = new ArrayList<URN>();
            for (AnnotatedPluginDocument result : results) {
                urns.add(result.getURN());
            }
            DocumentUtilities.selectDocuments(urns);
        }
    }

    /**
     * Job id stored as a root element with one jobId child, which is the form kept in the
     * callback's resumable state.
     */
    private static class Job implements XMLSerializable {
        private static final String JOB_ID_TAG = "jobId";
        String jobId;

        public Job(String jobId) {
            this.jobId = jobId;
        }

        public Job(Element queuedJobXml) throws XMLSerializationException {
            fromXML(queuedJobXml);
        }

        @Override
        public Element toXML() {
            Element root = new Element("XMLSerialisableRootElement");
            root.addContent(new Element(JOB_ID_TAG).setText(jobId));
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            // If the jobId child is missing, JDOM returns null, so the job id becomes null.
            jobId = element.getChildText(JOB_ID_TAG);
        }
    }


    @Override
    public String getUniqueId() {
        return buildUniqueId(server, operation);
    }

    /**
     * Build the unique ID for the operation which wraps <code>operation</code> with a remote server that would be
     * logged in to <code>server</code>.
     *
     * @param server The {@link com.nordedex.geneious.privateApi.plugin.GeneiousServerService} that the operation will connect to.
     * @param operation The {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} that is to be run on the server
     * @return A unique ID for a {@link com.nordedex.iseek.plugin.operations.GeneiousServerDocumentOperation}
     *  This uniquely identifies this operation on a specific Geneious Server.
     */
    public static String buildUniqueId(GeneiousServerService server, DocumentOperation operation) {
        // Example: a server id s1 and an operation id op1 give GeneiousServer.s1.op1.
        return SERVER_NAME_PREFIX + SEPARATOR + server.getUniqueID() + SEPARATOR + operation.getUniqueId();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Only the name and description are carried over from the wrapped operation's action
        // options.
        GeneiousActionOptions actualActionOptions = operation.getActionOptions();
        return new GeneiousActionOptions(actualActionOptions.getName(), actualActionOptions.getDescription());
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // With no signatures, OperationAction runs the operation with an empty document list.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... annotatedDocuments)
            throws DocumentOperationException
    {
        // Options come from the wrapped operation through the registry, with no extra final
        // argument.
        return OperationRegistry.createOptions(operation, annotatedDocuments, selection, null);
    }

    @Override
    public boolean isDocumentGenerator() {
        return operation.isDocumentGenerator();
    }
}
