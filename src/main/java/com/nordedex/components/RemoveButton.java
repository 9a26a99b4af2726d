package com.nordedex.components;

import javax.swing.*;

/** A small "-" button running its action. */
public class RemoveButton extends JButton {
    public RemoveButton(Action action) {
        super(action);
        setText("\u2212");
        setFocusable(false);
    }
}
