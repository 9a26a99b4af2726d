/*
 * Tests DeletedItemsManager against the local database. A document moved to Deleted Items carries
 * its original folder's ID and returns there on restore, an erased document leaves the database
 * entirely, and a deleted folder comes back under its parent. Several of these steps finish on
 * another thread, so the tests poll with short sleeps, capped at 100 tries, before asserting. Each
 * test works in a new child folder named with nanoTime, so runs don't see each other's documents.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Deleted Items: documents and folders go there with their original location, come back from
 * there, or are erased for good.
 */
public class DeletedItemsManagerTest {

    /**
     * Shared by all tests and set once in startServices.
     */
    private static WritableDatabaseService local;
    private static WritableDatabaseService trash;

    @BeforeClass
    public static void startServices() throws Exception {
        StartedServices.start();
        local = ISeekServices.getLocalDatabaseService();
        // the start's DeletedItemsManager.startInitialization finds or makes the folder on its own thread
        for (int i = 0; i < 100 && DeletedItemsManager.getTrashServiceId() == null; i++) {
            Thread.sleep(50);
        }
        // Looked up by name only after the trash service ID appears or after about five seconds,
        // that is 100 waits of 50 ms.
        trash = local.getChildService("Deleted Items");
    }

    /**
     * Returns the stored copy, which is the document the trash calls then act on.
     */
    private static AnnotatedPluginDocument store(WritableDatabaseService folder, String name) throws Exception {
        return folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence(name, "", "ACGTTGCA", new Date())), ProgressListener.EMPTY);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, and returns without failing; the
     * caller's assertSame reports a timeout.
     */
    private static void waitUntilIn(AnnotatedPluginDocument document, WritableDatabaseService folder) throws InterruptedException {
        for (int i = 0; i < 100 && document.getDatabase() != folder; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void aDeletedDocumentIsRestoredToItsFolder() throws Exception {
        WritableDatabaseService work = local.createChildFolder("Work " + System.nanoTime());
        AnnotatedPluginDocument document = store(work, "doomed");
        List<AnnotatedPluginDocument> documents = Collections.singletonList(document);

        DeletedItemsManager.moveDocumentsToTrash(documents);
        // Checked at once with no wait, so the move is complete by the time moveDocumentsToTrash
        // returns.
        assertSame(trash, document.getDatabase());
        // The original location is recorded as the folder's unique ID.
        assertEquals(work.getUniqueID(), document.getFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD));
        assertTrue("documents in Deleted Items cannot be moved there again", DeletedItemsManager.isNotTrashedDocuments(documents));

        DeletedItemsManager.restoreDocuments(documents);
        // Restoring may finish later, so the test waits for the document to reach work.
        waitUntilIn(document, work);
        assertSame(work, document.getDatabase());
        // Restoring clears the recorded location.
        assertNull(document.getFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD));
        assertEquals(1, work.retrieve("doomed").size());
    }

    @Test
    public void anErasedDocumentIsGoneForGood() throws Exception {
        WritableDatabaseService work = local.createChildFolder("Erase " + System.nanoTime());
        AnnotatedPluginDocument document = store(work, "erased");
        DeletedItemsManager.eraseDocuments(Collections.singletonList(document));
        // Erasing bypasses Deleted Items: the document is found nowhere in the local database.
        assertFalse(local.containsDocumentAnywhereWithinDatabase(document.getURN()));
        assertTrue(work.retrieve("").isEmpty());
    }

    @Test
    public void aDeletedFolderRemembersWhereItCameFrom() throws Exception {
        WritableDatabaseService parent = local.createChildFolder("Parent " + System.nanoTime());
        WritableDatabaseService child = parent.createChildFolder("Child");
        assertFalse(DeletedItemsManager.isNotTrashedService(child));

        // The folder move finishes asynchronously, so the trash is polled for a child named Child.
        DeletedItemsManager.moveFolderToTrash(child, null);
        WritableDatabaseService trashed = null;
        for (int i = 0; i < 100 && trashed == null; i++) {
            Thread.sleep(100);
            trashed = trash.getChildService("Child");
        }
        assertTrue(DeletedItemsManager.isInTrash(trashed));
        // Once the folder shows up in the trash, it is no longer under its parent.
        assertNull(parent.getChildService("Child"));
        // No target is passed: the folder returns under parent, the location it came from.
        DeletedItemsManager.restoreFolder(trashed);
        for (int i = 0; i < 100 && parent.getChildService("Child") == null; i++) {
            Thread.sleep(100);
        }
        assertFalse(DeletedItemsManager.isInTrash(parent.getChildService("Child")));
        assertNull(trash.getChildService("Child"));
    }
}
