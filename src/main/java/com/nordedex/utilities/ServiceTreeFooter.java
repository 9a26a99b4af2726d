package com.nordedex.utilities;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Dimension;

/**
 * The strip below the service tree that closes it off from the status bar.
 */
public class ServiceTreeFooter {
    public static JComponent create() {
        JPanel footer = new JPanel();
        Color line = UIManager.getColor("Separator.foreground");
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, line != null ? line : Color.GRAY));
        footer.setPreferredSize(new Dimension(0, 4));
        footer.setOpaque(false);
        return footer;
    }
}
