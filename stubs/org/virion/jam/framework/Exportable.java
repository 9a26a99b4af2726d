// Stand-in for Exportable of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.framework;

import javax.swing.*;

/** Something that can hand out the component to export or print. */
public interface Exportable {
    JComponent getExportableComponent();
}
