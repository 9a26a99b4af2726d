package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import org.virion.jam.framework.AbstractFrame;

import javax.swing.JFrame;
import javax.swing.WindowConstants;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common setup of the program's windows, and the busy cursor on the main window.
 */
public class WindowHelper {
    private static final AtomicInteger busyCount = new AtomicInteger();

    /**
     * Gives the window the program's icon (that of the main window), makes a frame close only through its own
     * handler, and keeps it on the screen.
     */
    public static void setupFrame(Window window) {
        Frame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame != null && mainFrame != window && !mainFrame.getIconImages().isEmpty()) {
            window.setIconImages(mainFrame.getIconImages());
        } else if (window.getIconImages().isEmpty()) {
            window.setIconImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
        if (window instanceof JFrame && !(window instanceof AbstractFrame)) {
            ((JFrame) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        }
        if (window.isShowing()) {
            GuiUtilities.ensureWindowIsOnScreen(window);
        }
    }

    /** Shows the wait cursor on the main window until the matching endBusy. Calls may nest. */
    public static void beginBusy() {
        if (busyCount.incrementAndGet() == 1) {
            setMainFrameCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public static void endBusy() {
        if (busyCount.decrementAndGet() <= 0) {
            busyCount.set(0);
            setMainFrameCursor(Cursor.getDefaultCursor());
        }
    }

    private static void setMainFrameCursor(final Cursor cursor) {
        final Frame frame = GuiUtilities.getMainFrame();
        if (frame != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    frame.setCursor(cursor);
                }
            });
        }
    }
}
