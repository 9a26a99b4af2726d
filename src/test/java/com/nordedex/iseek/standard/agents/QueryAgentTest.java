/*
 * Starts the program's services once, on a temporary data directory. The test then makes two child
 * folders of the local database, puts two sequences in one, and saves a QueryAgent that searches
 * for "kinase" from the source into the results folder. Delivery is not assumed to be finished
 * when runNow returns, so waitForDocuments polls the results folder. A second runQuery must save
 * nothing, because documents already delivered are skipped.
 */
package com.nordedex.iseek.standard.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.utilities.GeneiousDirectories;

public class QueryAgentTest {

    @BeforeClass
    public static void startServices() throws Exception {
        // The document model is set up first; the data directory is set before the service
        // registry starts, so the services use the temporary location.
        DocumentSupport.initialize();
        GeneiousDirectories.setDataDirectory(Files.createTempDirectory("agents").toFile());
        SeekServiceRegistry.initializeAndGetServices();
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * Each test sequence has the four residues ACGT and the current date; only its name and
     * description differ.
     */
    private static AnnotatedPluginDocument sequence(String name, String description) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, description, "ACGT", new Date()));
    }

    /**
     * Polls every 50 ms for at most 10 seconds until at least count documents are present. It
     * returns the last list even if that is shorter, so the caller's size assertion reports a
     * timeout as a mismatch.
     */
    private static List<AnnotatedPluginDocument> waitForDocuments(WritableDatabaseService folder, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        List<AnnotatedPluginDocument> documents = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        while (documents.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            documents = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        }
        return documents;
    }

    /** A saved agent is listed; run by the scheduler it saves the documents matching its query to its folder, once. */
    @Test
    public void savedAgentRunsAndDeliversMatchingDocumentsOnce() throws Exception {
        WritableDatabaseService local = ISeekServices.getLocalDatabaseService();
        WritableDatabaseService source = local.createChildFolder("Agent source");
        WritableDatabaseService results = local.createChildFolder("Agent results");
        source.addDocumentCopy(sequence("alpha", "kinase gene"), ProgressListener.EMPTY);
        source.addDocumentCopy(sequence("beta", "membrane protein"), ProgressListener.EMPTY);
        // Waits again for the services to settle after adding documents, before the agent queries
        // the source folder.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

        QueryAgent agent = new QueryAgent(Query.Factory.createQuery("kinase"), source, results, 3600, false);
        AgentManager.saveNewAgent(agent);
        assertTrue(AgentManager.getAgents().contains(agent));
        // The agent's service is the local database root, not the source or results child folder
        // it was given.
        assertSame(local, agent.getService());

        agent.runNow();
        List<AnnotatedPluginDocument> delivered = waitForDocuments(results, 1);
        assertEquals(1, delivered.size());
        assertEquals("alpha", delivered.get(0).getName());

        // runQuery returns how many documents it saved; the one matching document was already
        // delivered, so the count is 0.
        assertEquals("documents already delivered are not saved again", 0, agent.runQuery());
        // Deleting the agent keeps it from staying in the manager's saved list.
        AgentManager.deleteAgent(agent);
    }
}
