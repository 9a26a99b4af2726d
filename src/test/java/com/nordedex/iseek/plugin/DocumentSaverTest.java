package com.nordedex.iseek.plugin;

import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.StartedServices;

import org.junit.Test;

import static org.junit.Assert.assertSame;

/**
 * Saving without a main window (headless operations and imports): the destination comes from the services alone.
 */
public class DocumentSaverTest {

    @Test
    public void withoutAMainWindowTheDefaultDestinationIsTheLocalDatabase() throws Exception {
        StartedServices.start();
        assertSame(ISeekServices.getLocalDatabaseService(), DocumentSaver.resolveDestination(false, null, null, null));
    }
}
