package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentEvents;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.StartedServices;

import java.util.Date;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Documents found by URN in the services. */
public class DocumentUtilitiesImplementationTest {

    @BeforeClass
    public static void startServices() throws Exception {
        StartedServices.start();
    }

    /** A stored document whose URN was last held in memory by a dropped copy is found in its database on every lookup. */
    @Test
    public void aStoredDocumentLookedUpInTheServicesIsFoundEveryTime() throws Exception {
        AnnotatedPluginDocument stored = ISeekServices.getLocalDatabaseService().addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("stored", "", "ACGTTGCA", new Date())), ProgressListener.EMPTY);
        URN urn = stored.getURN();
        // a copy read back from its XML takes the urn over in memory, then is dropped
        XMLSerializer.clone((XMLSerializable) stored);
        for (int i = 0; i < 100 && DocumentEvents.getDocument(urn) != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull("the lookup has to reach the services", DocumentEvents.getDocument(urn));
        assertNotNull(DocumentUtilities.getDocumentByURN(urn));
        assertNotNull(DocumentUtilities.getDocumentByURN(urn));
    }
}
