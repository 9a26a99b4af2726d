package com.nordedex.components;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

/**
 * A list the user can add to, edit, remove from and reorder (Move Up / Move Down). The list object is
 * the caller's: adding, editing and removing go through the caller's handlers, which change it, then
 * contentsChanged() redraws; moving swaps items of the list in place and tells the change listeners.
 * Every change also fires the property change "contents".
 */
public class EditableObjectOrderingPanel extends JPanel {

    /** Adds an item after row (-1 for none selected); returns the new row or -1 when nothing was added. */
    public interface AddHandler {
        int add(int row);
    }

    /** Edits the item in row; returns whether it changed. */
    public interface EditHandler {
        boolean edit(int row, ActionEvent e);
    }

    /** Removes the item in row; returns whether it was removed. */
    public interface RemoveHandler {
        boolean remove(int row);
    }

    /** The reorderable list itself, with listeners told when items move. */
    public class ObjectOrderingComponent extends JList<Object> {
        private final SimpleListenerManager changeListeners = new SimpleListenerManager();

        ObjectOrderingComponent() {
            super(new DefaultListModel<Object>());
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public void removeChangeListener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        void fireChanged() {
            changeListeners.fire();
        }
    }

    private final List<?> values;
    private final ObjectOrderingComponent list = new ObjectOrderingComponent();
    private final JButton editButton;
    private final JButton removeButton;
    private final JButton upButton;
    private final JButton downButton;

    public EditableObjectOrderingPanel(List<?> values, int visibleRows, final AddHandler addHandler, final EditHandler editHandler,
                                       final RemoveHandler removeHandler, boolean allowReordering) {
        super(new BorderLayout(5, 0));
        setOpaque(false);
        this.values = values;
        list.setVisibleRowCount(visibleRows);
        add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 3));
        buttons.setOpaque(false);
        JButton addButton = new JButton("Add...");
        addButton.addActionListener(e -> {
            int row = addHandler.add(list.getSelectedIndex());
            if (row >= 0) {
                contentsChanged();
                list.setSelectedIndex(row);
            }
        });
        editButton = new JButton("Edit...");
        editButton.addActionListener(e -> {
            int row = list.getSelectedIndex();
            if (row >= 0 && editHandler.edit(row, e)) {
                contentsChanged();
                list.setSelectedIndex(row);
            }
        });
        removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> {
            int row = list.getSelectedIndex();
            if (row >= 0 && removeHandler.remove(row)) {
                contentsChanged();
                if (!this.values.isEmpty()) {
                    list.setSelectedIndex(Math.min(row, this.values.size() - 1));
                }
            }
        });
        upButton = new JButton("Move Up");
        upButton.addActionListener(e -> move(-1));
        downButton = new JButton("Move Down");
        downButton.addActionListener(e -> move(1));
        buttons.add(addButton);
        buttons.add(editButton);
        buttons.add(removeButton);
        if (allowReordering) {
            buttons.add(upButton);
            buttons.add(downButton);
        }
        JPanel east = new JPanel(new BorderLayout());
        east.setOpaque(false);
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);

        list.addListSelectionListener(e -> updateButtons());
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editButton.doClick();
                }
            }
        });
        contentsChanged();
    }

    private void move(int direction) {
        int row = list.getSelectedIndex();
        int other = row + direction;
        if (row < 0 || other < 0 || other >= values.size()) {
            return;
        }
        Collections.swap(values, row, other);
        contentsChanged();
        list.setSelectedIndex(other);
        list.fireChanged();
    }

    /** Shows the list's current contents again; call after the list was changed. */
    public void contentsChanged() {
        int selected = list.getSelectedIndex();
        DefaultListModel<Object> model = (DefaultListModel<Object>) list.getModel();
        model.clear();
        for (Object value : values) {
            model.addElement(value);
        }
        if (selected >= 0 && selected < model.size()) {
            list.setSelectedIndex(selected);
        }
        updateButtons();
        firePropertyChange("contents", null, values);
    }

    private void updateButtons() {
        int row = list.getSelectedIndex();
        editButton.setEnabled(row >= 0);
        removeButton.setEnabled(row >= 0);
        upButton.setEnabled(row > 0);
        downButton.setEnabled(row >= 0 && row < values.size() - 1);
    }

    public ObjectOrderingComponent getObjectOrderingComponent() {
        return list;
    }
}
