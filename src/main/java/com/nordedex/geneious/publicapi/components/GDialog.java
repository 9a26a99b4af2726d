package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;

/**
 * The program's dialog window: a JDialog owned by any window (or by none), sized to the given
 * dimension, disposed when closed. Dialogs builds its message and button dialogs on it.
 */
public class GDialog extends JDialog {
    public GDialog(Window owner, String title) {
        super(owner, title, ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public GDialog(Window owner, String title, Dimension size) {
        this(owner, title);
        if (size != null) {
            setSize(size);
            setLocationRelativeTo(owner);
        }
    }
}
