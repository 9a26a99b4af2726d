// Stand-in for ActionPanel of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.panels;

import javax.swing.*;
import java.awt.*;

/** A small bar of three buttons: add, remove and an action, each driven by the Action it is given. */
public class ActionPanel extends JPanel {
    private final JButton addButton = new JButton("+");
    private final JButton removeButton = new JButton("-");
    private final JButton actionButton = new JButton();

    public ActionPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setOpaque(false);
        for (JButton b : new JButton[]{addButton, removeButton, actionButton}) {
            b.setFocusable(false);
            b.setEnabled(false);
            add(b);
        }
    }

    public void setAddAction(Action action) {
        setAction(addButton, action, "+");
    }

    public void setRemoveAction(Action action) {
        setAction(removeButton, action, "-");
    }

    public void setActionAction(Action action) {
        setAction(actionButton, action, null);
    }

    public void setAddToolTipText(String text) {
        addButton.setToolTipText(text);
    }

    public void setRemoveToolTipText(String text) {
        removeButton.setToolTipText(text);
    }

    private static void setAction(JButton button, Action action, String fixedText) {
        button.setAction(action);
        if (fixedText != null) {
            button.setText(fixedText);
        }
        button.setEnabled(action != null && action.isEnabled());
    }
}
