package com.nordedex.components;

import javax.swing.*;
import java.awt.*;

/** The program's check box: transparent, so that the background of its parent shows through. */
public class GCheckBox extends JCheckBox {
    public GCheckBox() {
        setOpaque(false);
    }

    public GCheckBox(String text) {
        super(text);
        setOpaque(false);
    }

    public GCheckBox(String text, boolean selected) {
        super(text, selected);
        setOpaque(false);
    }

    /** Uses a smaller font, for check boxes in small print. */
    public void setSmall(boolean small) {
        Font base = UIManager.getFont("CheckBox.font");
        if (base != null) {
            setFont(small ? base.deriveFont(base.getSize2D() - 2f) : base);
        }
    }
}
