/*
 * Runs a saved database query on a schedule and copies newly found documents into the destination
 * folder. A shared daemon java.util.Timer fires each agent's TimerTask at its frequency. The task
 * doesn't search; it hands the agent's job Runnable to the AgentScheduler, which calls runQuery.
 * runQuery collects the results, skips URNs already in seenUrns, copies the rest and stores the
 * agent through changed(). The enabled flag, query text and seen URNs are written to XML and read
 * back by fromXML, so a restored agent doesn't deliver the same documents again.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListenerManager;

/**
 * An agent that searches a database service with a text query every {@link #getFrequencySeconds()} seconds and
 * copies the documents it has not found before into its destination folder. The first run's results are only
 * remembered (not delivered) when {@link #setSkipFirstResults} is on.
 */
public class QueryAgent extends Agent {

    static final String QUERY_TEXT = "queryText";
    static final String SEEN = "seen";
    static final String URN_ELEMENT = "urn";
    static final String ENABLED = "enabled";

    /**
     * One daemon thread serves all query agents and doesn't keep the program alive; its ticks only
     * queue work.
     */
    private static final Timer timer = new Timer("Query agents", true);

    private Query query;
    /**
     * URNs already found, kept in insertion order and saved in XML; a document is delivered only
     * the first time its URN appears.
     */
    private final Set<String> seenUrns = new LinkedHashSet<String>();
    private volatile boolean enabled = true;
    private TimerTask timerTask;

    /** The search running now, if any: stopping it cancels the run. */
    volatile RunningSearch search = new RunningSearch();
    final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /** Told when a run finishes or is cancelled. */
    SimpleListenerManager listenerManager = new SimpleListenerManager();

    /**
     * The same Runnable is passed to every schedule, unschedule and status call, so the scheduler
     * can recognise this agent's job by it.
     */
    private final Runnable job = new Runnable() {
        public void run() {
            runQuery();
        }
    };

    /** For XML. */
    public QueryAgent() {
    }

    public QueryAgent(Query query, DatabaseService subject, WritableDatabaseService destination, int frequencySeconds, boolean skipFirstResults) {
        super(subject.getUniqueID(), destination, frequencySeconds, skipFirstResults);
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
        changed();
    }

    public boolean isQueryAgent() {
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
        // Turning on queues a first run at once and then runs on schedule; turning off cancels the
        // timer and removes any queued run.
        if (enabled) start(); else stopTimer();
    }

    @Override
    public void setFrequencySeconds(int frequencySeconds) {
        super.setFrequencySeconds(frequencySeconds);
        // Only a running timer is restarted with the new period; a stopped agent stays stopped.
        if (timerTask != null) {
            start();
        }
    }

    /** Puts a run in the agent scheduler's queue now and then every {@link #getFrequencySeconds()} seconds. */
    public synchronized void start() {
        // Cancelling first means repeated calls never leave two timers running for one agent.
        stopTimer();
        if (!enabled) {
            return;
        }
        timerTask = new TimerTask() {
            public void run() {
                AgentScheduler.getInstance().schedule(job, false);
            }
        };
        // Frequencies below one second become one second; e.g. 0 gives a 1000 ms period and 300
        // gives 300000 ms, computed as a long.
        long period = Math.max(1, getFrequencySeconds()) * 1000L;
        timer.scheduleAtFixedRate(timerTask, 0, period);
    }

    /** Runs the search now, ahead of the queue. */
    public void runNow() {
        AgentScheduler.getInstance().schedule(job, true);
    }

    /** @return the scheduler's description of this agent's next run */
    public String describeStatus() {
        return AgentScheduler.getInstance().describeStatus(job);
    }

    private synchronized void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        AgentScheduler.getInstance().unschedule(job);
    }

    public void dispose() {
        stopTimer();
        // Stopping the current search makes a run in progress return without delivering its
        // results.
        cancelFlag.set(true);
        search.stop();
    }

    boolean isCanceled() {
        return search.isCanceled();
    }

    /**
     * Searches once and delivers the new documents.
     * @return the number of documents delivered
     */
    int runQuery() {
        ServiceEvents node = ServicePanelManager.getServiceById(getServiceId());
        WritableDatabaseService destination = getDestination();
        // Without its database, a reachable destination and a query, a run does nothing and
        // returns 0.
        if (node == null || !(node.getService() instanceof DatabaseService) || destination == null || query == null) {
            return 0;
        }
        DatabaseService subject = (DatabaseService) node.getService();
        // Each run gets its own progress object, published in search so that dispose() and
        // isCanceled() act on the run in progress.
        final RunningSearch running = new RunningSearch();
        search = running;
        cancelFlag.set(false);
        final List<AnnotatedPluginDocument> found = new ArrayList<AnnotatedPluginDocument>();
        try {
            // Only annotated documents are collected; plain plugin documents from the service are
            // dropped.
            subject.retrieve(query, new RetrieveCallback(running) {
                @Override
                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    found.add(document);
                }

                @Override
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                }
            }, new URN[0]);
        } catch (DatabaseServiceException e) {
            ErrorLogger.log("Agent search failed: " + e.getMessage(), e);
            return 0;
        } finally {
            // Runs in finally, so listeners hear of the end whether the search succeeded, failed
            // or was cancelled.
            listenerManager.fire();
        }
        // A cancelled run changes neither seenUrns nor skipFirstResults.
        if (running.isCanceled()) {
            return 0;
        }
        // Read once, so the whole run uses one value even if setSkipFirstResults changes it
        // meanwhile.
        boolean skip = skipFirstResults;
        int delivered = 0;
        for (AnnotatedPluginDocument document : found) {
            String urn = document.getURN().toString();
            // add returns false for a URN seen before, including a repeat within this run. On a
            // skip run new URNs are still recorded but not copied: a first run finding 5 documents
            // delivers 0, and later runs deliver only documents beyond those 5.
            if (!seenUrns.add(urn) || skip) {
                continue;
            }
            try {
                destination.addDocumentCopy(document, ProgressListener.EMPTY);
                delivered++;
            } catch (DatabaseServiceException e) {
                // Forgetting the URN lets the next run try this document again.
                seenUrns.remove(urn);
                ErrorLogger.log("Agent could not save a document: " + e.getMessage(), e);
            }
        }
        // Every completed run turns skipping off; changed() stores the flag and the new seen URNs.
        skipFirstResults = false;
        changed();
        return delivered;
    }

    // ---- XML ----

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.addContent(new Element(ENABLED).setText(Boolean.toString(enabled)));
        // A browse query is written as empty text. Other kinds of query write no query text, and
        // fromXML throws for an element without it.
        if (query instanceof BasicSearchQuery) {
            root.addContent(new Element(QUERY_TEXT).setText(((BasicSearchQuery) query).getSearchText()));
        } else if (query != null && query.isBrowse()) {
            root.addContent(new Element(QUERY_TEXT).setText(""));
        }
        Element seen = new Element(SEEN);
        for (String urn : seenUrns) {
            seen.addContent(new Element(URN_ELEMENT).setText(urn));
        }
        root.addContent(seen);
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // Anything but the exact text "false", including a missing element, leaves the agent on.
        enabled = !"false".equals(element.getChildText(ENABLED));
        String text = element.getChildText(QUERY_TEXT);
        if (text == null) {
            throw new XMLSerializationException("Agent has no query");
        }
        // Empty text gives back a browse query, matching how toXML writes one.
        query = text.length() == 0 ? Query.Factory.createBrowseQuery() : Query.Factory.createQuery(text);
        // Cleared first, so loading into an existing agent replaces its seen set instead of
        // merging.
        seenUrns.clear();
        Element seen = element.getChild(SEEN);
        if (seen != null) {
            for (Object child : seen.getChildren(URN_ELEMENT)) {
                seenUrns.add(((Element) child).getText());
            }
        }
    }

    /** Progress of one search; {@link #stop()} cancels it. */
    static class RunningSearch extends ProgressListener {
        /**
         * Volatile because stop() can be called from another thread than the one running the
         * search.
         */
        private volatile boolean stopped = false;

        void stop() {
            stopped = true;
        }

        @Override
        public boolean isCanceled() {
            return stopped;
        }

        /**
         * Progress and messages are ignored; the object only carries cancellation to the service.
         */
        @Override
        protected void _setProgress(double fractionCompleted) {
        }

        @Override
        protected void _setMessage(String message) {
        }

        @Override
        protected void _setIndeterminateProgress() {
        }
    }
}
