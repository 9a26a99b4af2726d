/*
 * Downloads over HTTP from an HttpServer started on localhost before each test and stopped after
 * it, with a FastaImporter registered for the same span. One test runs a UrlImportThread on the
 * calling thread, overriding importFile so the downloaded file goes to a DropImportHandler for a
 * new local folder, and checks that two documents arrive there. The other asks UrlDownloader for a
 * path the server does not serve and expects an IOException.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.SeekServiceRegistry;
import com.nordedex.utilities.GeneiousDirectories;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Import from a URL: a FASTA file served on this machine is downloaded and imported.
 */
public class UrlImportThreadTest {
    private final FastaImporter importer = new FastaImporter();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        DocumentSupport.initialize();
        System.setProperty("java.awt.headless", "true");
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(new String[0]);
        FileImportManager.registerImporter(importer);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress
        // when they build URLs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/remote.fasta", exchange -> {
            byte[] body = ">remote1\nACGTAC\n>remote2\nGGGCCC\n".getBytes(StandardCharsets.UTF_8);
            // The body length is sent with the headers before the two-record body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        FileImportManager.unregisterImporter(importer);
    }

    @Test
    public void servedFastaIsDownloadedAndImported() throws Exception {
        URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/files/remote.fasta");
        // A fresh data directory is set only while no services exist; if services were already
        // started, they are reused as they are.
        if (SeekServiceRegistry.getSeekServices() == null) {
            GeneiousDirectories.setDataDirectory(Files.createTempDirectory("url").toFile());
        }
        SeekServiceRegistry.initializeAndGetServices();
        // Waits for service start-up so the local database can be used right after.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        WritableDatabaseService folder = ISeekServices.getLocalDatabaseService().createChildFolder("Downloads");
        final List<String> downloadedNames = new ArrayList<String>();
        // as a URL dropped on a folder: the drop handler imports the downloaded file into it
        final DropImportHandler handler = new DropImportHandler(folder, true, false);
        new UrlImportThread(null, url) {
            @Override
            protected void importFile(File file) {
                downloadedNames.add(file.getName());
                handler.importFiles(Collections.singletonList(file), true);
            }
        }.run();
        assertEquals(1, downloadedNames.size());
        // Only the suffix of the downloaded file's name is checked.
        assertEquals(true, downloadedNames.get(0).endsWith(".fasta"));
        List<AnnotatedPluginDocument> imported = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        assertEquals(2, imported.size());
        // Names are compared as sets, so the order retrieve returns them in does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("remote1", "remote2")),
                new HashSet<String>(Arrays.asList(imported.get(0).getName(), imported.get(1).getName())));
    }

    @Test
    public void missingResourceIsNotImported() throws Exception {
        URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/files/none.fasta");
        final List<File> files = new ArrayList<File>();
        try {
            new UrlDownloader().download(url);
            // Reached only if download returns normally; the null entry then makes the size check
            // fail.
            files.add(null);
        } catch (java.io.IOException expected) {
            // The server answers unknown paths with 404, and the message must contain that code.
            assertEquals(true, expected.getMessage().contains("404"));
        }
        assertEquals(0, files.size());
    }
}
