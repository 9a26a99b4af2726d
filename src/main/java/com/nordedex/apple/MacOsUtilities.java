/*
 * Forwards each application event the platform's java.awt.Desktop supports (opened files, About,
 * Preferences, quit requests and opened URIs) to a single MacOsListener, and marks a Swing
 * window's root pane as full-screen capable. addMacOsListener checks every action on its own, so
 * only the supported ones get a handler, and it reports whether at least one was installed. The
 * quit handler passes the listener a wrapper, so the listener's decision reaches the system's own
 * response object.
 */
package com.nordedex.apple;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Connects a MacOsListener to the desktop's application events (through java.awt.Desktop), and other macOS
 * window features. On systems without these events nothing happens.
 */
public class MacOsUtilities {

    /** Routes the application events to the listener; returns false when the desktop does not deliver them. */
    public static boolean addMacOsListener(final MacOsListener listener) {
        // Desktop.getDesktop throws when headless or when Desktop is unsupported, so this case
        // must return false before that call is made.
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            return false;
        }
        Desktop desktop = Desktop.getDesktop();
        // Becomes true once any single handler is installed: if, say, only About is supported, the
        // method still returns true.
        boolean any = false;
        if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            desktop.setOpenFileHandler(new OpenFilesHandler() {
                public void openFiles(OpenFilesEvent e) {
                    listener.openFiles(e.getFiles());
                }
            });
            any = true;
        }
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(new AboutHandler() {
                public void handleAbout(AboutEvent e) {
                    listener.showAbout();
                }
            });
            any = true;
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(new PreferencesHandler() {
                public void handlePreferences(PreferencesEvent e) {
                    listener.showPreferences();
                }
            });
            any = true;
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler(new QuitHandler() {
                public void handleQuitRequestWith(QuitEvent e, final QuitResponse response) {
                    // The listener's QuitResponse methods just call the system response, so the
                    // listener's choice is passed on; the base listener calls performQuit, letting
                    // the quit go ahead.
                    listener.quit(new MacOsListener.QuitResponse() {
                        public void performQuit() {
                            response.performQuit();
                        }

                        public void cancelQuit() {
                            response.cancelQuit();
                        }
                    });
                }
            });
            any = true;
        }
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler(new OpenURIHandler() {
                public void openURI(OpenURIEvent e) {
                    listener.openURI(e.getURI());
                }
            });
            any = true;
        }
        return any;
    }

    /** Lets the window go full screen with the macOS window button (no effect elsewhere). */
    public static void enableFullScreenSupport(Window window) {
        // Only windows with a JRootPane can carry the client property; any other window is left
        // unchanged.
        if (window instanceof RootPaneContainer) {
            JRootPane rootPane = ((RootPaneContainer) window).getRootPane();
            rootPane.putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
        }
    }
}
