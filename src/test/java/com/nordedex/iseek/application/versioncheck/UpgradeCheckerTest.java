/*
 * Runs the upgrade check against a local web host that serves a version list from a temporary
 * folder and acts as the HTTP proxy. Setup pins the installed version and the parser's platform,
 * 64-bit and JRE overrides so that only one installer family applies. It then points the proxy at
 * the host. Teardown clears the proxy and every static override, because they outlive the test and
 * would leak into later ones.
 */
package com.nordedex.iseek.application.versioncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nordedex.hosts.StandInWebHost;
import com.nordedex.iseek.standard.preferences.PreferenceSynchronizer;
import com.nordedex.utilities.Utils;

public class UpgradeCheckerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInWebHost host;

    @Before
    public void startStandInHost() throws Exception {
        // The installed version, against which 9.1.5 counts as a newer bug fix release in the same
        // major line.
        System.setProperty("iseek.version", "9.1.2");
        ReleaseListParser.platformOverride = Utils.Platform.Linux;
        ReleaseListParser.is64BitOverride = true;
        ReleaseListParser.jreOverride = false;
        File root = folder.getRoot();
        // The file sits under a folder named after the download host, matching the host name the
        // test later asserts on the built URL.
        File versions = new File(root, "downloads.example/assets/installers/app/GeneiousVersions.txt");
        versions.getParentFile().mkdirs();
        Files.write(versions.toPath(), ("9 release 9.1.2 Geneious_unix_9_1_2.sh\n9 release 9.1.5 Geneious_unix_9_1_5.sh\n"
                + "10 release 10.0.1 Geneious_unix_10_0_1.sh\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 leaves the choice of a free port to the host; getPort reads it back for the proxy
        // setting.
        host = new StandInWebHost(0, root);
        host.start();
        PreferenceSynchronizer.applyProxy(Proxy.Type.HTTP, "localhost", host.getPort());
    }

    @After
    public void stop() {
        // The proxy is cleared before the host stops, so no later request goes to a closed port.
        PreferenceSynchronizer.applyProxy(null, null, 0);
        host.stop();
        System.clearProperty("iseek.version");
        ReleaseListParser.platformOverride = null;
        ReleaseListParser.is64BitOverride = null;
        ReleaseListParser.jreOverride = null;
    }

    /** The version list is fetched from the download site through the proxy setting; newer releases of the installed and a newer major line are announced. */
    @Test
    public void versionListComesThroughTheProxyAndAnnouncesNewerRelease() throws Exception {
        URL url = UpgradeChecker.buildVersionsUrl();
        assertEquals("downloads.example", url.getHost());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            ReleaseListParser parser = ReleaseListParser.loadInstance(reader, false, true);
            assertEquals("10.0.1", parser.getRelease("10").version);
            assertEquals("9.1.5", parser.getRelease("9").version);
            assertTrue(parser.getRelease("9").buildMessageHtml(null).contains("This is a bug fix release"));
        }
    }

    /** A background check of a host that can't be reached offers nothing and shows nothing. */
    @Test
    public void unreachableHostIsQuietInTheBackground() throws Exception {
        // The download host is named in unreachable.txt under the served root; with that in place,
        // the check must treat the host as unreachable.
        Files.write(new File(folder.getRoot(), "unreachable.txt").toPath(), "downloads.example\n".getBytes(StandardCharsets.UTF_8));
        // false means no upgrade is offered.
        assertFalse(new UpgradeChecker(true, true).checkForUpgrades());
    }
}
