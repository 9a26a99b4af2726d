/*
 * Starts the application services once for the class, then checks two paths of
 * DocumentUtilitiesImplementation. The first test makes DocumentEvents.getDocument return null for
 * a stored URN by letting a cloned copy be garbage-collected, so getDocumentByURN has to reach the
 * services. The second registers a throwaway operation in OperationRegistry under the id an
 * OperationRecordDocument names, reruns the record on a different document and captures what the
 * operation receives.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentEvents;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.StartedServices;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Documents found by URN in the services; operations run again from their records. */
public class DocumentUtilitiesImplementationTest {

    @BeforeClass
    public static void startServices() throws Exception {
        // Runs once before any test; the local database service used by the lookup test is
        // obtained from the started services.
        StartedServices.start();
    }

    /** A stored document whose URN was last held in memory by a dropped copy is found in its database on every lookup. */
    @Test
    public void aStoredDocumentLookedUpInTheServicesIsFoundEveryTime() throws Exception {
        // Stores a copy in the local database; the returned stored document supplies the URN the
        // lookups use.
        AnnotatedPluginDocument stored = ISeekServices.getLocalDatabaseService().addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("stored", "", "ACGTTGCA", new Date())), ProgressListener.EMPTY);
        URN urn = stored.getURN();
        // a copy read back from its XML takes the urn over in memory, then is dropped
        XMLSerializer.clone((XMLSerializable) stored);
        // System.gc is only a request, so it is retried up to 100 times with 10 ms pauses, about a
        // second at most, until the in-memory lookup gives null.
        for (int i = 0; i < 100 && DocumentEvents.getDocument(urn) != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // If the copy was never collected, the test stops here instead of passing through the
        // in-memory path.
        assertNull("the lookup has to reach the services", DocumentEvents.getDocument(urn));
        // Looked up twice, so a lookup that succeeds only the first time still fails the test.
        assertNotNull(DocumentUtilities.getDocumentByURN(urn));
        assertNotNull(DocumentUtilities.getDocumentByURN(urn));
    }

    /** Running a recorded operation again on given documents runs it on those, not on the recorded ones. */
    @Test
    public void aRerunOnGivenDocumentsRunsTheOperationOnThem() throws Exception {
        // Records the documents the operation is actually run on.
        final List<AnnotatedPluginDocument> received = new ArrayList<AnnotatedPluginDocument>();
        // Registered under the same unique id the record names below, which is how rerunOperation
        // finds the operation.
        OperationRegistry.registerOperation(new DocumentOperation() {
            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions("Rerun");
            }

            public String getHelp() {
                return "";
            }

            public String getUniqueId() {
                return "DocumentUtilitiesImplementationTest.Rerun";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Accepts exactly one nucleotide sequence, matching the single given document.
                return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, 1)};
            }

            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) {
                received.addAll(Arrays.asList(documents));
                return Collections.emptyList();
            }
        });
        AnnotatedPluginDocument recorded = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("recorded", "", "ACGT", new Date()));
        AnnotatedPluginDocument given = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("given", "", "TTGCA", new Date()));
        OperationRecordDocument record = new OperationRecordDocument(Collections.singletonList(recorded.getURN()),
                "DocumentUtilitiesImplementationTest.Rerun", System.currentTimeMillis());
        // The no-argument constructor is reached through reflection with setAccessible, which also
        // works when it is not public.
        Constructor<DocumentUtilitiesImplementation> constructor = DocumentUtilitiesImplementation.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // given is passed as the replacement input. The assertion then requires the operation to
        // receive only given, not the recorded document the record names.
        constructor.newInstance().rerunOperation(record, ProgressListener.EMPTY, Collections.singletonList(given));
        assertEquals(Collections.singletonList(given), received);
    }
}
