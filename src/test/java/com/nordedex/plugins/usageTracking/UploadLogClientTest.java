/*
 * Checks that UploadLogClient delivers a usage log as a web service call through the HTTP proxy
 * set in PreferenceSynchronizer, to a StandInWebHost that serves the service description and a
 * reply copied from test resources. The test is skipped unless a JAX-WS runtime is on the class
 * path. The request the host records is searched for the file name and the Base64 data, which must
 * decode to the bytes written. stop clears the proxy after each test, and it stops the host only
 * if one exists, since the assumption can skip the test before any host is made.
 */
package com.nordedex.plugins.usageTracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nordedex.hosts.StandInWebHost;
import com.nordedex.iseek.standard.preferences.PreferenceSynchronizer;

import unnamed.UsageLogFiles;

public class UploadLogClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInWebHost host;

    @After
    public void stop() {
        PreferenceSynchronizer.applyProxy(null, null, 0);
        if (host != null) host.stop();
    }

    /**
     * Parent folders are made first because the target sits several folders deep; the resource
     * name is looked up relative to this test class's package.
     */
    private void copyResource(String name, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(name)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A usage log is sent through the proxy setting to the receiver service, which gets its name and content. */
    @Test
    public void logFileReachesTheReceiver() throws Exception {
        boolean hasRuntime;
        try {
            // The provider class is probed by name, so a missing runtime makes the assumption
            // below mark the test skipped rather than failed.
            Class.forName("com.sun.xml.ws.spi.ProviderImpl");
            hasRuntime = true;
        } catch (ClassNotFoundException e) {
            hasRuntime = false;
        }
        Assume.assumeTrue("needs a JAX-WS runtime (com.sun.xml.ws:jaxws-rt)", hasRuntime);

        // The service description goes under a folder for the host name, then the service path,
        // and the reply file sits beside it with .response appended.
        File service = new File(folder.getRoot(), "usage.example/UploadLogReceiver/services/UploadLogReceiver");
        copyResource("UploadLogReceiver.wsdl", service);
        copyResource("UploadLogReceiver.response", new File(service.getPath() + ".response"));
        host = new StandInWebHost(0, folder.getRoot());
        host.start();
        PreferenceSynchronizer.applyProxy(Proxy.Type.HTTP, "localhost", host.getPort());

        File log = folder.newFile("usage1.log");
        byte[] content = "search\nimport\n".getBytes(StandardCharsets.UTF_8);
        Files.write(log.toPath(), content);
        UploadLogClient.uploadLogWithTimeout(new UsageLogFiles.LogFileWrapper(log), 10000);

        File[] received = host.getReceivedFolder("usage.example").listFiles();
        assertEquals(1, received.length);
        String request = new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(request.contains("<fileName>usage1.log</fileName>"));
        // The content travels as Base64 text inside a data element; [^<]* takes everything up to
        // the closing tag, and the decoded bytes must equal "search\nimport\n".
        Matcher data = Pattern.compile("<data>([^<]*)</data>").matcher(request);
        assertTrue(data.find());
        assertArrayEquals(content, Base64.getDecoder().decode(data.group(1)));
    }
}
