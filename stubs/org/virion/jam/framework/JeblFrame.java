// Stand-in for JeblFrame of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.framework;

import javax.swing.*;

/** A plain JFrame with the program's title, used for windows that exist before the main window. */
public class JeblFrame extends JFrame {
    public JeblFrame() {
    }

    public JeblFrame(String title) {
        super(title);
    }
}
