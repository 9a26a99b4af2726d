// Stand-in for DocumentFrame of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.framework;

import java.io.File;
import java.io.IOException;

/**
 * The main document window: the subclass builds its components in initializeComponents,
 * decides whether it may close in requestClose, and reads or writes its document file.
 */
public abstract class DocumentFrame extends AbstractFrame {
    protected DocumentFrame() {
    }

    protected DocumentFrame(String title) {
        super(title);
    }

    public abstract void initializeComponents();

    /** Whether the frame may close now; subclasses refuse while work is unsaved. */
    public boolean canClose() {
        return true;
    }

    /** Closes the frame if the subclass allows it; returns whether it closed. */
    public boolean requestClose() {
        dispose();
        return true;
    }

    protected abstract boolean readFromFile(File file) throws IOException;

    protected abstract boolean writeToFile(File file) throws IOException;
}
