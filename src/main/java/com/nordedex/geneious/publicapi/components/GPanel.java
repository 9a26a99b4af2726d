package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;

/** The program's panel: a transparent JPanel, so that the background of its parent shows through. */
public class GPanel extends JPanel {
    public GPanel() {
        setOpaque(false);
    }

    public GPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
