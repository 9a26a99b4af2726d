/*
 * Draws every cell of an icon column with one shared label that each call resets, so no icon or
 * tooltip carries over from an earlier row.
 */
package com.nordedex.iseek.doctable;

import javax.swing.*;

/** Renders an icon (e.g. a document's type icon) centred in its cell. */
public class IconCellRenderer extends BaseCellRenderer {
    private final JLabel label = new JLabel();

    public IconCellRenderer() {
        label.setOpaque(true);
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public JComponent getRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Null or any non-Icon value leaves the cell blank.
        label.setIcon(value instanceof Icon ? (Icon) value : null);
        label.setToolTipText(value instanceof DocumentIcon ? ((DocumentIcon) value).getToolTipText() : null);
        return label;
    }
}
