// Stand-in for AbstractFrame of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.framework;

import javax.swing.*;
import java.awt.event.ActionEvent;

/**
 * Base of the program's frames: a JFrame that can hand out a component to export or print,
 * with Save and Save As actions that do nothing until a subclass gives them a job.
 */
public abstract class AbstractFrame extends JFrame implements Exportable {
    private final Action saveAction = new AbstractAction("Save") {
        public void actionPerformed(ActionEvent e) {
            doSave();
        }
    };
    private final Action saveAsAction = new AbstractAction("Save As...") {
        public void actionPerformed(ActionEvent e) {
            doSaveAs();
        }
    };

    protected AbstractFrame() {
    }

    protected AbstractFrame(String title) {
        super(title);
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public Action getSaveAsAction() {
        return saveAsAction;
    }

    protected void doSave() {
    }

    protected void doSaveAs() {
    }

    public JComponent getExportableComponent() {
        return getRootPane();
    }
}
