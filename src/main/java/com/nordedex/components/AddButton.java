package com.nordedex.components;

import javax.swing.*;

/** A small "+" button running its action. */
public class AddButton extends JButton {
    public AddButton(Action action) {
        super(action);
        setText("+");
        setFocusable(false);
    }
}
