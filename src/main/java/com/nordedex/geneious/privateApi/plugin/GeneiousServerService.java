package com.nordedex.geneious.privateApi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jebl.util.ProgressListener;

/**
 * A compute server that runs document operations as jobs: submit a job, follow its progress, cancel it, and
 * import its results. Each server made is known to {@link #getGeneiousServerServices()} until it is disposed.
 */
public abstract class GeneiousServerService extends GeneiousRemoteService {
    private static final List<GeneiousServerService> servers = new CopyOnWriteArrayList<GeneiousServerService>();

    protected GeneiousServerService() {
        servers.add(this);
    }

    /**
     * @return the servers in existence, in the order they were made
     */
    public static List<GeneiousServerService> getGeneiousServerServices() {
        return Collections.unmodifiableList(new ArrayList<GeneiousServerService>(servers));
    }

    /**
     * Forgets this server.
     */
    public void dispose() {
        servers.remove(this);
    }

    /**
     * Submits a job that runs the operation on the documents.
     * @return the job id, or null when the server did not accept the job
     */
    public abstract String runDocumentOperationRemotely(DocumentOperation operation, Options options, List<AnnotatedPluginDocument> documents,
                                                        SequenceSelection selection, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * The listener is told the job's progress (1.0 when it has finished) and asked whether to cancel it.
     */
    public abstract void addProgressListener(String jobId, ProgressListener progressListener) throws DocumentOperationException;

    public abstract void cancelJob(List<String> jobIds) throws SomeJobsFailedException;

    /**
     * Saves the results of a finished job into the destination.
     * @return the saved documents
     */
    public abstract List<AnnotatedPluginDocument> importResults(WritableDatabaseService destination, String jobId) throws DocumentOperationException;
}
