package com.nordedex.apple;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Receives the macOS application events (files opened with the program, About, Preferences, Quit, URLs of the
 * program's scheme). Subclasses override the events they handle; the others do nothing (Quit goes ahead).
 */
public abstract class MacOsListener {

    /** The answer to a quit request: exactly one of the two must be called. */
    public interface QuitResponse {
        void performQuit();

        void cancelQuit();
    }

    public void openFiles(List<File> files) {
    }

    public void showAbout() {
    }

    public void showPreferences() {
    }

    public void quit(QuitResponse response) {
        response.performQuit();
    }

    public void openURI(URI uri) {
    }
}
