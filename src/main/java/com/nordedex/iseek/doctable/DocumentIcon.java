package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import javax.swing.*;
import java.awt.*;

/**
 * The small icon of a document in the table's icon column, in the document's colour if it has one;
 * its tooltip names the document's type.
 * Icons compare by type name, so sorting by the icon column groups documents of a type.
 */
public class DocumentIcon implements Icon, Comparable<DocumentIcon> {
    private static final int SIZE = 16;
    private final Icon icon;
    private final AnnotatedPluginDocument document;

    public DocumentIcon(Icons icons, AnnotatedPluginDocument document) {
        Icon plain = icons == null ? null : icons.getIcon16();
        // A document given a colour (Set Document Color...) shows its icon painted in that colour.
        Color color = plain != null && document != null ? document.getColor() : null;
        if (color != null) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(plain.getIconWidth(), plain.getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            plain.paintIcon(null, g, 0, 0);
            g.dispose();
            plain = new ImageIcon(IconUtilities.getColoredImage(image, color));
        }
        this.icon = plain;
        this.document = document;
    }

    public String getToolTipText() {
        return DocumentTypeRegistry.getDocumentTypeValue(document);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
            icon.paintIcon(c, g, x, y);
        }
    }

    public int getIconWidth() {
        return icon == null ? SIZE : icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon == null ? SIZE : icon.getIconHeight();
    }

    public int compareTo(DocumentIcon other) {
        String mine = String.valueOf(getToolTipText());
        return mine.compareTo(String.valueOf(other.getToolTipText()));
    }

    public String toString() {
        return String.valueOf(getToolTipText());
    }
}
