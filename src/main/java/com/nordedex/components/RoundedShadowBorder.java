/*
 * Paints a grey rounded outline with a three-step shadow offset down and to the right, and
 * reserves insets so content stays clear of both.
 */
package com.nordedex.components;

import javax.swing.border.AbstractBorder;
import java.awt.*;

/** A rounded grey outline with a soft shadow at the bottom right. */
public class RoundedShadowBorder extends AbstractBorder {
    private static final int ARC = 12;
    private static final int SHADOW = 3;

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Each pass draws the outline shifted i pixels down and right with alpha 20, 40 and then
        // 60 for i = 3, 2, 1, so the shadow darkens towards the outline.
        for (int i = SHADOW; i > 0; i--) {
            g2.setColor(new Color(0, 0, 0, 20 * (SHADOW - i + 1)));
            g2.drawRoundRect(x + i, y + i, width - 1 - SHADOW, height - 1 - SHADOW, ARC, ARC);
        }
        g2.setColor(Color.GRAY);
        g2.drawRoundRect(x, y, width - 1 - SHADOW, height - 1 - SHADOW, ARC, ARC);
        g2.dispose();
    }

    public Insets getBorderInsets(Component c) {
        // Half the arc, 6, on every side, plus 3 more at the bottom and right for the shadow: 6,
        // 6, 9, 9.
        return new Insets(ARC / 2, ARC / 2, ARC / 2 + SHADOW, ARC / 2 + SHADOW);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        Insets i = getBorderInsets(c);
        insets.set(i.top, i.left, i.bottom, i.right);
        return insets;
    }
}
