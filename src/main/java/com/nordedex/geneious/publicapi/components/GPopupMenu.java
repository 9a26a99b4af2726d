/*
 * Subclasses JPopupMenu without adding behaviour; each constructor only forwards to the matching
 * superclass constructor.
 */
package com.nordedex.geneious.publicapi.components;

import javax.swing.*;

/** The program's popup menu. */
public class GPopupMenu extends JPopupMenu {
    public GPopupMenu() {
    }

    public GPopupMenu(String label) {
        super(label);
    }
}
