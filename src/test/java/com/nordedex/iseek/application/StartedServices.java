package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.utilities.GeneiousDirectories;

import java.io.IOException;
import java.nio.file.Files;

/**
 * For tests: starts the program's services without a window, as the program's start does, and waits for them.
 * The data goes to a new temporary directory unless the services already run.
 */
public final class StartedServices {
    private StartedServices() {
    }

    public static void start() throws IOException {
        DocumentSupport.initialize();
        if (SeekServiceRegistry.getSeekServices() == null) {
            GeneiousDirectories.setDataDirectory(Files.createTempDirectory("services").toFile());
        }
        SeekServiceRegistry.initializeAndGetServices();
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }
}
