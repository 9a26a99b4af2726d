// Stand-in for AuxilaryFrame of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.framework;

/** A secondary window that belongs to a DocumentFrame (the main window). */
public abstract class AuxilaryFrame extends AbstractFrame {
    private final DocumentFrame documentFrame;

    protected AuxilaryFrame(DocumentFrame documentFrame) {
        this.documentFrame = documentFrame;
        if (documentFrame != null) {
            setIconImages(documentFrame.getIconImages());
        }
    }
}
