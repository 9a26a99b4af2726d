package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;

/**
 * A combo box of items with a name and an icon; the closed box shows the icon only (with the name as
 * tooltip), the open list shows icon and name.
 */
public class BigIconComboBox extends JComboBox<BigIconComboBox.BigIconComboItem> {

    /** An item: its name, icon and the value it stands for. */
    public static class BigIconComboItem {
        private final String name;
        private final Icon icon;
        private final Object value;

        public BigIconComboItem(String name, Icon icon, Object value) {
            this.name = name;
            this.icon = icon;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Icon getIcon() {
            return icon;
        }

        public Object getValue() {
            return value;
        }

        public String toString() {
            return name;
        }
    }

    public BigIconComboBox(BigIconComboItem[] items) {
        super(items);
        setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof BigIconComboItem) {
                    BigIconComboItem item = (BigIconComboItem) value;
                    setIcon(item.getIcon());
                    setText(index < 0 && item.getIcon() != null ? null : item.getName());
                    setToolTipText(item.getName());
                }
                return this;
            }
        });
        addItemListener(e -> setToolTipText(getSelectedItem() == null ? null : getSelectedItem().toString()));
        setToolTipText(getSelectedItem() == null ? null : getSelectedItem().toString());
    }

    public BigIconComboItem getSelectedComboItem() {
        return (BigIconComboItem) getSelectedItem();
    }
}
