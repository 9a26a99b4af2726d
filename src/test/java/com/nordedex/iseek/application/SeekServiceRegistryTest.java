/*
 * Checks the service tree that starts without a window: the local database node, its place under
 * the registry root and its Deleted Items child. It also checks the tree after a shutdown and
 * restart, and the node added for a new folder. Services start once for the class through
 * StartedServices, so all tests share one running database and add System.nanoTime to folder names
 * to avoid clashes. Some states are reached on other threads, so tests poll up to 100 times at 50
 * ms, about five seconds, before asserting.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.PluginManager;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Starting the services without a window: the built-in local database joins the service tree.
 */
public class SeekServiceRegistryTest {

    @BeforeClass
    public static void startServices() throws Exception {
        // Started once for the class; every test below sees the same services and data directory.
        StartedServices.start();
    }

    @Test
    public void theLocalDatabaseIsTheRootServiceWithItsDeletedItems() throws Exception {
        WritableDatabaseService local = ISeekServices.getLocalDatabaseService();
        assertNotNull(local);
        assertEquals("LocalDocuments", local.getUniqueID());
        assertTrue(ISeekServices.getWritableDatabaseServices().contains(local));
        ServiceEvents node = ServicePanelManager.getServiceById("LocalDocuments");
        assertSame(local, node.getService());
        assertSame(SeekServiceRegistry.getServiceRoot(), node.getParent());
        assertEquals(GeneiousService.ServiceStatus.AVAILABLE, node.getStatus());

        // the start's DeletedItemsManager.startInitialization finds or makes the folder on its own thread
        for (int i = 0; i < 100 && DeletedItemsManager.getTrashServiceId() == null; i++) {
            // If the id is still null after the last try, the assertions below fail instead of the
            // test hanging.
            Thread.sleep(50);
        }
        // The folder is found by name under the local root, then tied to the id the manager
        // recorded.
        WritableDatabaseService trash = local.getChildService("Deleted Items");
        assertNotNull(trash);
        assertEquals(DeletedItemsManager.getTrashServiceId(), trash.getUniqueID());
        // The same folder is also reachable by the root id and folder name joined with a slash.
        assertSame(trash, PluginUtilities.getGeneiousService("LocalDocuments/Deleted Items"));
    }

    @Test
    public void servicesStartAgainAfterAShutdownAsAfterAFullBackup() throws Exception {
        // A unique name, so the folder cannot already exist from another test in the shared
        // database.
        String name = "Restart test " + System.nanoTime();
        ISeekServices.getLocalDatabaseService().createChildFolder(name);
        // After shutdown and restart the data directory is unchanged, so the folder made just
        // before must still be there.
        ServicePanelManager.shutdown();
        PluginManager.startPlugins();
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        // Looked up again after the restart; the node has to hold this same instance.
        WritableDatabaseService local = ISeekServices.getLocalDatabaseService();
        ServiceEvents node = ServicePanelManager.getServiceById("LocalDocuments");
        assertSame(local, node.getService());
        // The node can become available after the initialization wait returns, hence the poll.
        for (int i = 0; i < 100 && node.getStatus() != GeneiousService.ServiceStatus.AVAILABLE; i++) {
            Thread.sleep(50);
        }
        assertEquals(GeneiousService.ServiceStatus.AVAILABLE, node.getStatus());
        assertNotNull(local.getChildService(name));
    }

    @Test
    public void aFolderMadeInTheDatabaseGetsItsOwnNode() throws Exception {
        WritableDatabaseService local = ISeekServices.getLocalDatabaseService();
        WritableDatabaseService folder = local.createChildFolder("Node test " + System.nanoTime());
        // Waits until the node for the new folder has been added before looking it up.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        ServiceEvents node = ServicePanelManager.getServiceById(folder.getUniqueID());
        assertNotNull(node);
        assertSame(ServicePanelManager.getServiceById("LocalDocuments"), node.getParent());
        // Removing the folder also removes its node, so the lookup then returns null.
        local.removeChildFolder(folder.getFolderName(), jebl.util.ProgressListener.EMPTY);
        assertEquals(null, ServicePanelManager.getServiceById(folder.getUniqueID()));
    }
}
