/*
 * Icons holds one picture at 16, 24, 32 and 48 pixels, plus the largest icon given as the
 * original. Each size not supplied is scaled from that largest icon when the object is built, so
 * the getters only return stored fields.
 */
package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;
import java.awt.*;
import java.awt.image.BufferedImage;

/**
 * One icon at several sizes (16, 24, 32 and 48 pixels). Sizes not given are scaled from the
 * nearest given one; getIcon(size) picks the closest size.
 */
public class Icons {
    private final Icon original;
    private final Icon icon16;
    private final Icon icon24;
    private final Icon icon32;
    private final Icon icon48;

    public Icons(Icon icon) {
        this(icon, null, null, null);
    }

    public Icons(Icon icon16, Icon icon24) {
        this(icon16, icon24, null, null);
    }

    public Icons(Icon icon16, Icon icon24, Icon icon32, Icon icon48) {
        // The largest is the first non-null of 48, 32, 24 and 16. Given only a 16-pixel icon, the
        // 24, 32 and 48 sizes are all scaled up from it. With all four null, every field stays
        // null.
        Icon largest = icon48 != null ? icon48 : icon32 != null ? icon32 : icon24 != null ? icon24 : icon16;
        this.original = largest;
        this.icon16 = icon16 != null ? icon16 : scale(largest, 16);
        this.icon24 = icon24 != null ? icon24 : scale(largest, 24);
        this.icon32 = icon32 != null ? icon32 : scale(largest, 32);
        this.icon48 = icon48 != null ? icon48 : scale(largest, 48);
    }

    private static Icon scale(Icon icon, int size) {
        if (icon == null) {
            return null;
        }
        if (icon.getIconWidth() == size && icon.getIconHeight() == size) {
            return icon;
        }
        // Using at least 1 keeps the image size valid for an icon that reports a zero width or
        // height.
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage source = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = source.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        // The smaller ratio keeps the aspect ratio: a 32x16 icon scaled to 24 gives a factor of
        // 0.75 and a 24x12 result.
        double factor = Math.min(size / (double) w, size / (double) h);
        int sw = Math.max(1, (int) Math.round(w * factor));
        int sh = Math.max(1, (int) Math.round(h * factor));
        return new ImageIcon(source.getScaledInstance(sw, sh, Image.SCALE_SMOOTH));
    }

    public Icon getOriginalIcon() {
        return original;
    }

    public Icon getIcon16() {
        return icon16;
    }

    public Icon getIcon24() {
        return icon24;
    }

    public Icon getIcon32() {
        return icon32;
    }

    public Icon getIcon48() {
        return icon48;
    }

    /** The icon of the given size, or of the closest size held. */
    public Icon getIcon(int size) {
        // The cut-offs lie halfway between the held sizes, so size 22 gives the 24-pixel icon.
        // Zero or a negative size gives the 16-pixel icon.
        if (size <= 20) return icon16;
        if (size <= 28) return icon24;
        if (size <= 40) return icon32;
        return icon48;
    }
}
