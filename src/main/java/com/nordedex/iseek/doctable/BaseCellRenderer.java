package com.nordedex.iseek.doctable;

import javax.swing.*;
import javax.swing.table.TableCellRenderer;
import java.awt.*;

/**
 * Base of the document table's renderers: a subclass gives the component for a value, and this class
 * colours it as the row is selected (the table's selection colours) or not (rows striped white and
 * light grey).
 */
public abstract class BaseCellRenderer implements TableCellRenderer {
    public static final Color EVEN_ROW_COLOR = Color.WHITE;
    public static final Color ODD_ROW_COLOR = new Color(237, 243, 254);

    /** The component showing value; its colours are set afterwards. */
    public abstract JComponent getRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JComponent component = getRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (isSelected) {
            component.setBackground(table.getSelectionBackground());
            component.setForeground(table.getSelectionForeground());
        } else {
            component.setBackground(row % 2 == 0 ? EVEN_ROW_COLOR : ODD_ROW_COLOR);
            component.setForeground(table.getForeground());
        }
        component.setFont(table.getFont());
        return component;
    }
}
