package com.nordedex.iseek.doctable;

import javax.swing.*;
import javax.swing.border.EmptyBorder;

/**
 * Renders a value as the text of a label: "-" for none, "Yes"/"No" for true/false, the text of
 * anything else. Subclasses change the text through setValue.
 */
public class LabelCellRenderer extends BaseCellRenderer {
    final JLabel label = new JLabel();

    public LabelCellRenderer() {
        label.setOpaque(true);
        label.setBorder(new EmptyBorder(0, 4, 0, 4));
    }

    void setValue(Object value) {
        String text;
        if (value == null || "".equals(value)) {
            text = "-";
        } else if (value instanceof Boolean) {
            text = (Boolean) value ? "Yes" : "No";
        } else {
            text = value.toString();
        }
        label.setText(text);
    }

    public JComponent getRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setValue(value);
        return label;
    }
}
