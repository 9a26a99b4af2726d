package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import javax.swing.*;
import java.awt.*;
import java.util.Collections;
import java.util.List;

/** Confirmations that let the user adjust what they confirm. */
public class ConfirmationDialogs {

    /**
     * Shows the message and the documents in their order, which the user can change with Move Up and
     * Move Down. On OK the list is left in the order chosen and true returned; on Cancel it keeps its
     * order and false is returned.
     */
    public static boolean confirm(String message, final List<AnnotatedPluginDocument> documents) {
        final DefaultListModel<AnnotatedPluginDocument> model = new DefaultListModel<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            model.addElement(document);
        }
        final JList<AnnotatedPluginDocument> list = new JList<AnnotatedPluginDocument>(model);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(l, ((AnnotatedPluginDocument) value).getName(), index, isSelected, cellHasFocus);
            }
        });
        JButton up = new JButton("Move Up");
        up.addActionListener(e -> move(list, model, -1));
        JButton down = new JButton("Move Down");
        down.addActionListener(e -> move(list, model, 1));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(up);
        buttons.add(down);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(350, 200));
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(east, BorderLayout.EAST);
        if (!Dialogs.showOkCancelDialog(panel, "Confirm Order", null)) {
            return false;
        }
        documents.clear();
        documents.addAll(Collections.list(model.elements()));
        return true;
    }

    private static void move(JList<AnnotatedPluginDocument> list, DefaultListModel<AnnotatedPluginDocument> model, int direction) {
        int index = list.getSelectedIndex();
        int other = index + direction;
        if (index < 0 || other < 0 || other >= model.size()) {
            return;
        }
        AnnotatedPluginDocument moved = model.remove(index);
        model.add(other, moved);
        list.setSelectedIndex(other);
    }
}
