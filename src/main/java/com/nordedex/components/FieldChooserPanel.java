/*
 * Shows each available field as a check box row in a list and keeps the tick state apart from the
 * list's own highlight, which only marks the row the buttons and the space key act on. Ticks
 * change on a mouse press, the space key or the Select All / Select None buttons; with ordered,
 * Move Up / Move Down shift the highlighted row by one. getSelectedFields reads the ticks back in
 * the current list order.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of fields with a check box each, for choosing which fields (columns) to show.
 * With ordered, Move Up / Move Down buttons reorder the list and the selection keeps that order.
 */
public class FieldChooserPanel extends JPanel {
    private final DefaultListModel<FieldItem> model = new DefaultListModel<FieldItem>();
    private final JList<FieldItem> list = new JList<FieldItem>(model);

    /**
     * Holds whether a field is ticked; the flag is changed in place, so the model fires no event
     * for it and callers repaint themselves.
     */
    private static final class FieldItem {
        final DocumentField field;
        boolean selected;

        FieldItem(DocumentField field, boolean selected) {
            this.field = field;
            this.selected = selected;
        }
    }

    public FieldChooserPanel(List<DocumentField> availableFields, List<DocumentField> selectedFields, boolean ordered) {
        super(new BorderLayout(5, 5));
        setOpaque(false);
        for (DocumentField field : availableFields) {
            // A field is ticked at the start when selectedFields contains it by equals; fields
            // missing from availableFields are dropped.
            model.addElement(new FieldItem(field, selectedFields.contains(field)));
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One check box is reused for every row: it is set from the item and painted, and never
        // receives clicks itself.
        list.setCellRenderer(new ListCellRenderer<FieldItem>() {
            private final JCheckBox box = new JCheckBox();

            public Component getListCellRendererComponent(JList<? extends FieldItem> l, FieldItem value, int index, boolean isSelected, boolean cellHasFocus) {
                box.setText(value.field.getName());
                box.setSelected(value.selected);
                box.setBackground(isSelected ? l.getSelectionBackground() : l.getBackground());
                box.setForeground(isSelected ? l.getSelectionForeground() : l.getForeground());
                return box;
            }
        });
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even for a click in the empty space
                // below the last row, so the click must also fall inside that row's bounds.
                if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) {
                    toggle(index);
                }
            }
        });
        // Space toggles the highlighted row, giving keyboard users the same effect as a click.
        list.getInputMap().put(KeyStroke.getKeyStroke(' '), "toggle");
        list.getActionMap().put("toggle", new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (list.getSelectedIndex() >= 0) {
                    toggle(list.getSelectedIndex());
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.setOpaque(false);
        JButton all = new JButton("Select All");
        all.addActionListener(e -> setAll(true));
        JButton none = new JButton("Select None");
        none.addActionListener(e -> setAll(false));
        buttons.add(all);
        buttons.add(none);
        if (ordered) {
            JButton up = new JButton("Move Up");
            up.addActionListener(e -> move(-1));
            JButton down = new JButton("Move Down");
            down.addActionListener(e -> move(1));
            buttons.add(up);
            buttons.add(down);
        }
        add(buttons, BorderLayout.SOUTH);
    }

    private void toggle(int index) {
        FieldItem item = model.get(index);
        item.selected = !item.selected;
        // Only this row is repainted, because changing the flag notifies no one.
        list.repaint(list.getCellBounds(index, index));
    }

    private void setAll(boolean selected) {
        for (int i = 0; i < model.size(); i++) {
            model.get(i).selected = selected;
        }
        list.repaint();
    }

    private void move(int direction) {
        int index = list.getSelectedIndex();
        int other = index + direction;
        // Does nothing with no highlighted row or at either end, for example Move Up on row 0
        // gives other = -1.
        if (index < 0 || other < 0 || other >= model.size()) {
            return;
        }
        // Removing and reinserting moves the item; the highlight is then set to its new place, so
        // repeated clicks keep moving the same field.
        FieldItem item = model.remove(index);
        model.add(other, item);
        list.setSelectedIndex(other);
    }

    /** The ticked fields, in list order. */
    public List<DocumentField> getSelectedFields() {
        List<DocumentField> selected = new ArrayList<DocumentField>();
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).selected) {
                selected.add(model.get(i).field);
            }
        }
        return selected;
    }
}
