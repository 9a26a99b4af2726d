package com.nordedex.components;

import javax.swing.*;
import java.awt.*;

/** A small flat "x" button that closes something; the given icon replaces the "x". */
public class CloseButton extends JButton {
    public CloseButton(Icon icon, boolean showBorder) {
        super(icon == null ? "\u2715" : null, icon);
        setToolTipText("Close");
        setFocusable(false);
        setBorderPainted(showBorder);
        setContentAreaFilled(showBorder);
        setMargin(new Insets(0, 2, 0, 2));
    }
}
