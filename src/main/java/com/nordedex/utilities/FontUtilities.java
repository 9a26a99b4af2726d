package com.nordedex.utilities;

import java.awt.Font;

/**
 * Font helpers.
 */
public class FontUtilities {
    /** The font at factor times its size. */
    public static Font scaleFont(Font font, double factor) {
        return font.deriveFont((float) (font.getSize2D() * factor));
    }
}
