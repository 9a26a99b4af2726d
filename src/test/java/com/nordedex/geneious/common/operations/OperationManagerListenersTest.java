/*
 * Exercises the static OperationManagerListeners registry that shutdown consults. Callbacks are
 * added with addCallback and filtered by getCallbacks, and long jobs are named through
 * operationStarted and operationFinished. Three stub callbacks are registered: one plain, one
 * given resumable state and one cancelled, and each filter is checked against them. The registry
 * is shared static state, so everything registered is removed in a finally block and the registry
 * is checked empty afterwards.
 */
package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * What shutting down sees of the operations in progress — which are running, which can resume
 * after a restart, and the long jobs without an operation callback.
 */
public class OperationManagerListenersTest {

    /**
     * Returns a new stub each call with no options, no selection and no results. addDocument hands
     * the document straight back, and the stub's XML is a fixed empty element.
     */
    private static OperationManagerCallback callback() {
        return new OperationManagerCallback() {
            public Options getOptions() {
                return null;
            }

            public SequenceSelection getSelection() {
                return null;
            }

            public List<AnnotatedPluginDocument> getResultDocuments() {
                return Collections.emptyList();
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean isComponent, ProgressListener progressListener) {
                return document;
            }

            public Element toXML() {
                return new Element("callback");
            }

            public void fromXML(Element element) throws XMLSerializationException {
            }
        };
    }

    @Test
    public void shutdownSeesRunningResumableAndNamedJobs() {
        OperationManagerCallback plain = callback();
        OperationManagerCallback resumable = callback();
        // The element's text "42" is read back at the end, showing the state is held as given.
        resumable.setResumableState(new Element("job").setText("42"));
        OperationManagerCallback canceled = callback();
        OperationManagerListeners.addCallback(plain);
        OperationManagerListeners.addCallback(resumable);
        OperationManagerListeners.addCallback(canceled);
        // Cancelled after it was registered; it stays registered, which the count of three relies
        // on.
        canceled.getCanceller().cancel();
        OperationManagerListeners.operationStarted("Export Folder");
        try {
            // With flags (false, false) the cancelled callback is left out and the other two keep
            // registration order. (true, true) keeps only the one with resumable state, and
            // (false, true) counts all three, so the second flag is what brings cancelled
            // callbacks back in.
            assertEquals(Arrays.asList(plain, resumable), OperationManagerListeners.getCallbacks(false, false));
            assertEquals(Collections.singletonList(resumable), OperationManagerListeners.getCallbacks(true, true));
            assertEquals("cancelled ones still count until they are removed", 3, OperationManagerListeners.getCallbacks(false, true).size());
            // A name passed to operationStarted is listed here until operationFinished removes it.
            assertEquals(Collections.singletonList("Export Folder"), OperationManagerListeners.getRemoteOperationNames());
            assertEquals("42", resumable.getResumableState().getText());
        } finally {
            // Removal runs even when an assertion fails, so no callback or name leaks into other
            // tests through the static registry.
            OperationManagerListeners.removeCallback(plain);
            OperationManagerListeners.removeCallback(resumable);
            OperationManagerListeners.removeCallback(canceled);
            OperationManagerListeners.operationFinished("Export Folder");
        }
        // Even with the flag that includes cancelled callbacks, nothing may remain.
        assertTrue(OperationManagerListeners.getCallbacks(false, true).isEmpty());
        assertTrue(OperationManagerListeners.getRemoteOperationNames().isEmpty());
    }
}
