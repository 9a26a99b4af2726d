package com.nordedex.components;

import javax.swing.*;

/** A main menu of the program. */
public class GMenu extends JMenu {
    public GMenu(String name) {
        super(name);
    }
}
