package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.iseek.gui.ProgressTask;

import java.util.List;

/**
 * Scores each sequence of a document list against a query sequence by local alignment
 * (Smith-Waterman, linear gaps) and stores the E-value of the best local match
 * (Karlin-Altschul: E = K m n e^(-lambda S)) under a field code of the list.
 */
public class SimilaritySearch {
    private static final int MATCH = 1;
    private static final int MISMATCH = -2;
    private static final int GAP = -3;
    private static final double K = 0.1;
    private static final String THREAD_NAME = "Similarity search";

    private volatile boolean canceled;
    private volatile Thread thread;

    /**
     * Runs in the background; task.finished(true) when every document is scored, false when
     * canceled or failed. Documents that aren't sequences get no value.
     */
    public synchronized void search(final SearchQuery.SimilarityQuery query, final DocumentList documents, final String fieldCode, final ProgressTask task) {
        canceled = false;
        final List<AnnotatedPluginDocument> copy = DocumentList.DocumentListUtils.copyDocuments(documents);
        thread = new Thread(new Runnable() {
            public void run() {
                boolean success = false;
                try {
                    double lambda = lambda(query.getAlphabet() == SequenceDocument.Alphabet.PROTEIN ? 1.0 / 20 : 1.0 / 4);
                    for (AnnotatedPluginDocument document : copy) {
                        if (canceled || thread != Thread.currentThread()) {
                            return;
                        }
                        if (!SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                            continue;
                        }
                        PluginDocument pluginDocument = document.getDocumentOrNull();
                        if (!(pluginDocument instanceof SequenceDocument)) {
                            continue;
                        }
                        String subject = ((SequenceDocument) pluginDocument).getSequenceString();
                        documents.setDocumentFieldValue(document, fieldCode, new EValue(eValue(query.getSequence(), subject, lambda)));
                    }
                    success = !canceled && thread == Thread.currentThread();
                } finally {
                    task.finished(success);
                }
            }
        }, THREAD_NAME);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the running search. A search that a newer one replaced ends with finished(false) on its
     * own thread; a cancel from there does not stop the newer search.
     */
    public void cancel() {
        Thread caller = Thread.currentThread();
        if (caller == thread || !caller.getName().equals(THREAD_NAME)) {
            canceled = true;
        }
    }

    static double eValue(String query, String subject, double lambda) {
        int score = bestLocalScore(query.toUpperCase(), subject.toUpperCase());
        return K * query.length() * Math.max(1, subject.length()) * Math.exp(-lambda * score);
    }

    /** The best Smith-Waterman score of any local alignment of a and b. */
    static int bestLocalScore(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        int best = 0;
        for (int i = 1; i <= a.length(); i++) {
            char ca = a.charAt(i - 1);
            for (int j = 1; j <= b.length(); j++) {
                int diagonal = previous[j - 1] + (ca == b.charAt(j - 1) ? MATCH : MISMATCH);
                int score = Math.max(0, Math.max(diagonal, Math.max(previous[j] + GAP, current[j - 1] + GAP)));
                current[j] = score;
                best = Math.max(best, score);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
            current[0] = 0;
        }
        return best;
    }

    /** Solves p e^(lambda MATCH) + (1 - p) e^(lambda MISMATCH) = 1 for lambda > 0 by bisection. */
    static double lambda(double matchProbability) {
        double low = 1e-6;
        double high = 10;
        for (int i = 0; i < 100; i++) {
            double mid = (low + high) / 2;
            double f = matchProbability * Math.exp(mid * MATCH) + (1 - matchProbability) * Math.exp(mid * MISMATCH) - 1;
            if (f > 0) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return (low + high) / 2;
    }
}
