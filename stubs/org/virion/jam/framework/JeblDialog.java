// Stand-in for JeblDialog of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.framework;

import javax.swing.*;
import java.awt.*;

/** A JDialog owned by a frame or another dialog. */
public class JeblDialog extends JDialog {
    public JeblDialog(Frame owner) {
        super(owner);
    }

    public JeblDialog(Dialog owner) {
        super(owner);
    }

    public JeblDialog(Frame owner, String title) {
        super(owner, title);
    }

    public JeblDialog(Dialog owner, String title) {
        super(owner, title);
    }
}
