/*
 * Builds every document viewer that applies to a small throwaway nucleotide sequence. Each viewer
 * is created on the event thread, its component is forced into being, and then it is told it is no
 * longer viewed. The whole pass is logged if it takes more than five seconds.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.DebugLog;

public class PerformanceWarmup {
    public static void warmUp() {
        EdtUtilities.ensureInitialized();
        long start = DebugLog.currentTime();
        warmUpViewers();
        DebugLog.logIfSlow(start, 5 * 1000, "BackgroundInitializerForPerformanceImprovement");
    }

    static void warmUpViewers() {
        // The sequence is made only to drive the viewer factories and is not added anywhere.
        final AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Dummy sequence for performance improvement", "", "GATTACA", null));
        List<DocumentViewerFactory> factories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[]{document});
        for (final DocumentViewerFactory factory : factories) {
            final AtomicReference<DocumentViewer> viewerRef = new AtomicReference<DocumentViewer>(null);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    // Without the local database service, creation is skipped for this factory.
                    // With assertions on, the assert fails as well.
                    if (ISeekServices.getLocalDatabaseService() == null) {
                        DebugLog.warn("Null primary local database during dummyViewerInitialization");
                        assert false;
                        return;
                    }

                    try {
                        DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{document});
                        viewerRef.set(viewer);
                    } catch (Throwable t) {
                        // A failure while creating a viewer is handed to ViewerCrashThread, so the
                        // loop goes on to the next factory.
                        new ViewerCrashThread(this, "Throw viewer crash", t).start();
                    }
                }

            });
            // A null viewer means creation was skipped or failed, so this factory gets no further
            // steps.
            if(viewerRef.get() == null) continue;
            //make the component be created
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    viewerRef.get().getComponent();
                }
            });
            // The listener is called with false, on the event thread, once the component exists.
            final NoLongerViewedListener listener = viewerRef.get().getNoLongerViewedListener();
            if (listener != null) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        listener.noLongerViewed(false);
                    }
                });
            }
        }
    }
}
