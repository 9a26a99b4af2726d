/*
 * Checks that DefaultUploader sends a screenshot over HTTP through the proxy set in
 * PreferenceSynchronizer, with a StandInWebHost on a local port taking the proxy traffic and
 * filing what it receives by host name. Each test gets a fresh host rooted in its own temporary
 * folder from startReceiver. stop clears the proxy before stopping the host, so later tests
 * connect directly again.
 */
package com.nordedex.plugins.socialnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nordedex.hosts.StandInWebHost;
import com.nordedex.iseek.standard.preferences.PreferenceSynchronizer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jebl.util.ProgressListener;

public class DefaultUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInWebHost host;

    @Before
    public void startReceiver() throws Exception {
        // The host is built on port 0 and its port is read back only after start, so the proxy
        // points at wherever the host actually listens.
        host = new StandInWebHost(0, folder.getRoot());
        host.start();
        PreferenceSynchronizer.applyProxy(Proxy.Type.HTTP, "localhost", host.getPort());
    }

    @After
    public void stop() {
        PreferenceSynchronizer.applyProxy(null, null, 0);
        host.stop();
    }

    /** The share screenshot goes as a PNG through the proxy setting to the image host, whose answer is the image's address. */
    @Test
    public void screenshotIsUploadedThroughTheProxy() throws Exception {
        BufferedImage screenshot = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        // One red pixel at (3, 4) shows that pixel data survives the PNG round trip, not just the
        // size; the mask below drops the alpha byte getRGB adds.
        screenshot.setRGB(3, 4, 0xff0000);
        String url = new DefaultUploader().uploadImage(screenshot, ProgressListener.EMPTY);

        // One file under the requested host name means exactly one upload, and the returned
        // address must end in that file's name.
        File[] received = host.getReceivedFolder("share.vendor.example").listFiles();
        assertEquals(1, received.length);
        assertEquals("http://share.vendor.example/received/" + received[0].getName(), url);
        BufferedImage stored = ImageIO.read(received[0]);
        assertEquals(20, stored.getWidth());
        assertEquals(0xff0000, stored.getRGB(3, 4) & 0xffffff);
    }

    /** A refusal from the host is an error, not an address. */
    @Test(expected = IOException.class)
    public void unreachableHostIsAnError() throws Exception {
        // The host is given this name in unreachable.txt at its root, and the uploader must then
        // throw IOException rather than return an address.
        Files.write(new File(folder.getRoot(), "unreachable.txt").toPath(), "share.vendor.example\n".getBytes(StandardCharsets.UTF_8));
        new DefaultUploader().uploadImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), ProgressListener.EMPTY);
    }
}
