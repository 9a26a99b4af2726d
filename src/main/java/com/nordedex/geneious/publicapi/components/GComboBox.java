package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;
import java.util.Vector;

/**
 * The program's combo box. Items that are DescriptionProviders show their description as the tooltip
 * of their row in the list and of the combo box while selected.
 */
public class GComboBox extends JComboBox {

    /** An item that describes itself; toString gives its name in the list. */
    public interface DescriptionProvider {
        String getDescription();
    }

    public GComboBox() {
        init();
    }

    public GComboBox(Object[] items) {
        super(items);
        init();
    }

    public GComboBox(Vector<?> items) {
        super(items);
        init();
    }

    public GComboBox(ComboBoxModel model) {
        super(model);
        init();
    }

    private void init() {
        final ListCellRenderer original = getRenderer();
        setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = original.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (c instanceof JComponent) {
                    ((JComponent) c).setToolTipText(value instanceof DescriptionProvider ? ((DescriptionProvider) value).getDescription() : null);
                }
                return c;
            }
        });
        addItemListener(e -> updateToolTip());
        updateToolTip();
    }

    private void updateToolTip() {
        Object selected = getSelectedItem();
        setToolTipText(selected instanceof DescriptionProvider ? ((DescriptionProvider) selected).getDescription() : null);
    }
}
