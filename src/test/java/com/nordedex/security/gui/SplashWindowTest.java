/*
 * Opens the startup splash window and checks that it is showing and at least 600 wide, that a
 * status message appears as a label in its content pane, and that stop disposes it. The test is
 * skipped in a headless environment, where no window can be shown.
 */
package com.nordedex.security.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The splash window shown while the program starts.
 */
public class SplashWindowTest {

    @Test
    public void splashShowsStartupStatusAndGoesAwayWhenStopped() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SplashWindow splash = new SplashWindow(true);
        assertTrue(splash.isShowing());
        assertTrue("the splash picture from resources/images is shown", splash.getWidth() >= 600);
        splash.fireStatusChange("Loading plugins...");
        boolean shown = false;
        for (Component component : splash.getContentPane().getComponents()) {
            shown |= component instanceof JLabel && "Loading plugins...".equals(((JLabel) component).getText());
        }
        assertTrue(shown);
        splash.stop();
        // The empty task returns only after the event thread has run everything queued before it,
        // so any work stop queued there is done before the window is checked.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertFalse(splash.isDisplayable());
    }
}
