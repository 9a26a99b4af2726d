package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;
import java.awt.*;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Something that can be printed or rendered to an image at a chosen size, with its own print options.
 * Subclasses draw a page in print(Graphics2D, Dimension, int, Options); the height rules default to
 * "any height". forComponent makes one that paints a Swing component scaled to the size asked for.
 */
public abstract class ExtendedPrintable implements Printable {

    /** Draws page pageIndex into the given size; returns Printable.PAGE_EXISTS or NO_SUCH_PAGE. */
    public abstract int print(Graphics2D graphics, Dimension dimensions, int pageIndex, Options options) throws PrinterException;

    /** The print options; forExport is true when rendering to an image rather than a printer. */
    public Options getOptions(boolean forExport) {
        return new Options(getClass());
    }

    public int getDefaultWidth(Options options) {
        return 800;
    }

    public int getDefaultHeight(int width, Options options) {
        return 0;
    }

    public int getMinimumHeight(int width, Options options) {
        return 0;
    }

    public int getMaximumHeight(int width, Options options) {
        return Integer.MAX_VALUE;
    }

    /** java.awt.print: prints one page into the imageable area of the page format. */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Graphics2D g = (Graphics2D) graphics;
        g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        Dimension size = new Dimension((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        return print(g, size, pageIndex, getOptions(false));
    }

    /** A printable that paints component, scaled to fit the size asked for. */
    public static ExtendedPrintable forComponent(final JComponent component) {
        return new ExtendedPrintable() {
            public int print(Graphics2D graphics, Dimension dimensions, int pageIndex, Options options) {
                if (pageIndex > 0) {
                    return NO_SUCH_PAGE;
                }
                int w = Math.max(1, component.getWidth());
                int h = Math.max(1, component.getHeight());
                double scale = Math.min(dimensions.width / (double) w, dimensions.height / (double) h);
                Graphics2D g = (Graphics2D) graphics.create();
                g.scale(scale, scale);
                component.printAll(g);
                g.dispose();
                return PAGE_EXISTS;
            }

            public int getDefaultWidth(Options options) {
                return Math.max(1, component.getWidth());
            }

            public int getDefaultHeight(int width, Options options) {
                int w = Math.max(1, component.getWidth());
                return (int) Math.round(component.getHeight() * (width / (double) w));
            }
        };
    }
}
