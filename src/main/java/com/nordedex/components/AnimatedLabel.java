/*
 * Paints a twelve-spoke busy spinner centred in the label, but only while animating is true. An 80
 * ms Swing Timer advances frame modulo 12 and repaints. startAnimation and stopAnimation set the
 * flag and start or stop the timer together, so painting and ticking stay in step.
 */
package com.nordedex.components;

import javax.swing.*;
import java.awt.*;

/** A label that shows a spinning busy indicator while animating and nothing otherwise. */
public class AnimatedLabel extends JLabel {
    private final Timer timer;
    private int frame;
    private boolean animating;

    /** @param startFrame the frame the animation starts at */
    public AnimatedLabel(int startFrame) {
        this.frame = startFrame;
        timer = new Timer(80, e -> {
            frame = (frame + 1) % 12;
            repaint();
        });
    }

    public void startAnimation() {
        animating = true;
        timer.start();
        repaint();
    }

    public void stopAnimation() {
        animating = false;
        timer.stop();
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!animating) {
            return;
        }
        // Works on a copy of the Graphics, so the antialiasing hint does not leak into later
        // painting; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Using the smaller side keeps the spokes, which run from 20% to 45% of this size out from
        // the centre, inside a non-square label.
        int size = Math.min(getWidth(), getHeight());
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        for (int i = 0; i < 12; i++) {
            // The multiplication happens before the integer division. With frame 3, spoke 3 gets
            // 40 + 215*0/11 = 40 (faintest), and spoke 2 gets 40 + 215*11/11 = 255 (darkest).
            int alpha = 40 + 215 * ((i + 12 - frame) % 12) / 11;
            g2.setColor(new Color(80, 80, 80, Math.min(255, alpha)));
            double angle = Math.PI * 2 * i / 12;
            double r1 = size * 0.2;
            double r2 = size * 0.45;
            g2.drawLine((int) (cx + r1 * Math.cos(angle)), (int) (cy + r1 * Math.sin(angle)),
                    (int) (cx + r2 * Math.cos(angle)), (int) (cy + r2 * Math.sin(angle)));
        }
        g2.dispose();
    }
}
