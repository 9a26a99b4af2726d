// Stand-in for a remote compute server (a host that can't be had here): a plain server service that runs each
// submitted job on a thread of this process, so the remote-run code path can work. Written from its callers.
package com.nordedex.geneious.privateApi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

public class InProcessGeneiousServerService extends GeneiousServerService {
    private final String id;
    private final AtomicInteger jobCounter = new AtomicInteger();
    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

    public InProcessGeneiousServerService(String id) {
        this.id = id;
    }

    private static final class Job {
        final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
        final List<AnnotatedPluginDocument> results = new CopyOnWriteArrayList<AnnotatedPluginDocument>();
        volatile double progress;
        volatile boolean canceled;
        volatile boolean finished;
        volatile String failure;

        void report(double fraction) {
            progress = fraction;
            for (ProgressListener listener : listeners) {
                listener.setProgress(fraction);
            }
        }
    }

    @Override
    public String runDocumentOperationRemotely(final DocumentOperation operation, final Options options, final List<AnnotatedPluginDocument> documents,
                                               final SequenceSelection selection, ProgressListener progressListener) {
        final String jobId = id + "-job" + jobCounter.incrementAndGet();
        final Job job = new Job();
        jobs.put(jobId, job);
        final ProgressListener jobProgress = new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
                // 1.0 is kept for the end of the job, after its results are in
                job.report(Math.min(fractionCompleted, 0.99));
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String message) {
            }

            public boolean isCanceled() {
                return job.canceled;
            }
        };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), jobProgress, options, selection,
                            new DocumentOperation.OperationCallback() {
                                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean isComponent, ProgressListener listener) {
                                    job.results.add(document);
                                    return document;
                                }
                            });
                } catch (DocumentOperationException e) {
                    job.failure = e.getMessage();
                } finally {
                    job.finished = true;
                    job.report(1.0);
                }
            }
        }, "in-process server job " + jobId);
        thread.setDaemon(true);
        thread.start();
        return jobId;
    }

    @Override
    public void addProgressListener(String jobId, ProgressListener progressListener) throws DocumentOperationException {
        Job job = getJob(jobId);
        job.listeners.add(progressListener);
        progressListener.setProgress(job.progress);
    }

    @Override
    public void cancelJob(List<String> jobIds) throws SomeJobsFailedException {
        List<String> unknown = new ArrayList<String>();
        for (String jobId : jobIds) {
            Job job = jobs.get(jobId);
            if (job == null) {
                unknown.add(jobId);
            } else {
                job.canceled = true;
            }
        }
        if (!unknown.isEmpty()) {
            throw new SomeJobsFailedException("No such jobs: " + unknown);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> importResults(WritableDatabaseService destination, String jobId) throws DocumentOperationException {
        Job job = getJob(jobId);
        if (!job.finished) {
            throw new DocumentOperationException("Job " + jobId + " has not finished");
        }
        if (job.failure != null) {
            throw new DocumentOperationException(job.failure);
        }
        List<AnnotatedPluginDocument> saved = new ArrayList<AnnotatedPluginDocument>();
        try {
            for (AnnotatedPluginDocument result : job.results) {
                saved.add(destination.addDocumentCopy(result, ProgressListener.EMPTY));
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Could not save the results of job " + jobId + ": " + e.getMessage(), e);
        }
        jobs.remove(jobId);
        return saved;
    }

    private Job getJob(String jobId) throws DocumentOperationException {
        Job job = jobs.get(jobId);
        if (job == null) {
            throw new DocumentOperationException("No such job: " + jobId);
        }
        return job;
    }

    @Override
    public String getUniqueID() {
        return "InProcessServer." + id;
    }

    @Override
    public String getName() {
        return "In-process server " + id;
    }

    @Override
    public String getDescription() {
        return "Runs server jobs in this program";
    }

    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        listener.statusChanged(ServiceStatus.AVAILABLE);
    }
}
