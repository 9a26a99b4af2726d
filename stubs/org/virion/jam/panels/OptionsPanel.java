// Stand-in for OptionsPanel of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.panels;

import javax.swing.*;
import java.awt.*;

/** A two-column form: labelled components in rows, or a component spanning both columns. */
public class OptionsPanel extends JPanel {
    private final GridBagConstraints c = new GridBagConstraints();
    private int row = 0;

    public OptionsPanel() {
        super(new GridBagLayout());
        setOpaque(false);
        c.insets = new Insets(2, 4, 2, 4);
    }

    public void addComponentWithLabel(String label, JComponent component, boolean fill) {
        c.gridy = row++;
        c.gridx = 0;
        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        add(component, c);
    }

    public void addSpanningComponent(JComponent component) {
        c.gridy = row++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        add(component, c);
    }
}
