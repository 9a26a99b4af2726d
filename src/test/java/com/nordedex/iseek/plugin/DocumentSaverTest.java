package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.utilities.GeneiousDirectories;

import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertSame;

/**
 * Saving without a main window (headless operations and imports): the destination comes from the services alone.
 */
public class DocumentSaverTest {

    @Test
    public void withoutAMainWindowTheDefaultDestinationIsTheLocalDatabase() throws Exception {
        DocumentSupport.initialize();
        if (SeekServiceRegistry.getSeekServices() == null) {
            GeneiousDirectories.setDataDirectory(Files.createTempDirectory("services").toFile());
        }
        SeekServiceRegistry.initializeAndGetServices();
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        assertSame(ISeekServices.getLocalDatabaseService(), DocumentSaver.resolveDestination(false, null, null, null));
    }
}
