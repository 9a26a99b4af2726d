package com.nordedex.geneious.publicapi.components;

import javax.swing.*;

/** The program's button: a JButton that does not paint a focus rectangle. */
public class GButton extends JButton {
    public GButton() {
        setFocusPainted(false);
    }

    public GButton(String text) {
        super(text);
        setFocusPainted(false);
    }

    public GButton(Icon icon) {
        super(icon);
        setFocusPainted(false);
    }

    public GButton(Action action) {
        super(action);
        setFocusPainted(false);
    }
}
