package com.nordedex.components;

import javax.swing.*;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.awt.*;

/**
 * Shows a JButton held as a table cell value, and makes it clickable: clicking the cell presses the
 * button (its action runs once) and editing ends at once. The editor component is not the button, since
 * the table also hands the click's mouse events to its editor component, which would press it again.
 */
public class ButtonEditorRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    private final JLabel empty = new JLabel();
    private JButton editingButton;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return value instanceof JButton ? (JButton) value : empty;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editingButton = value instanceof JButton ? (JButton) value : null;
        if (editingButton == null) {
            return empty;
        }
        SwingUtilities.invokeLater(() -> {
            JButton button = editingButton;
            fireEditingStopped();
            if (button != null && button.isEnabled()) {
                button.doClick();
            }
        });
        return empty;
    }

    public Object getCellEditorValue() {
        return editingButton;
    }
}
