package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;

/** A dialog's row of buttons: other actions on the left, cancel and the affirmative (default) action on the right. */
public class DialogButtonPanel extends JPanel {
    private final JButton affirmativeButton;

    public DialogButtonPanel(Action affirmative, Action cancel, Action[] others) {
        super(new BorderLayout());
        setOpaque(false);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        left.setOpaque(false);
        for (Action other : others) {
            left.add(new JButton(other));
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        right.setOpaque(false);
        affirmativeButton = new JButton(affirmative);
        if (cancel != null) {
            right.add(new JButton(cancel));
        }
        right.add(affirmativeButton);
        add(left, BorderLayout.WEST);
        add(right, BorderLayout.EAST);
    }

    /** The button of the affirmative action (to make it the dialog's default button). */
    public JButton getAffirmativeButton() {
        return affirmativeButton;
    }
}
