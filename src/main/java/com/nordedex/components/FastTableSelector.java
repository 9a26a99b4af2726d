package com.nordedex.components;

import org.virion.jam.util.SimpleListener;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A check box column beside a table (the row header of its scroll pane): one check box per row shows
 * whether the row is selected, and clicking it adds the row to or removes it from the selection
 * without touching the other selected rows. The check box in the corner selects all rows or none.
 */
public abstract class FastTableSelector {
    private static final int WIDTH = 22;

    protected final JTable table;
    private final CheckColumn column = new CheckColumn();
    private final JCheckBox cornerBox = new JCheckBox();

    public FastTableSelector(JTable table, JScrollPane scrollPane) {
        this.table = table;
        scrollPane.setRowHeaderView(column);
        cornerBox.setOpaque(false);
        cornerBox.setToolTipText("Select all or none");
        cornerBox.setHorizontalAlignment(SwingConstants.CENTER);
        cornerBox.addActionListener(e -> {
            if (!mayCheck()) {
                cornerBox.setSelected(!cornerBox.isSelected());
                return;
            }
            if (cornerBox.isSelected()) {
                table.selectAll();
            } else {
                table.clearSelection();
            }
        });
        scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, cornerBox);
        // The hooks below use the subclass's fields, which are set only after this constructor, so
        // they run once construction has finished.
        SwingUtilities.invokeLater(() -> {
            addListener(new SimpleListener() {
                public void objectChanged() {
                    refresh();
                }
            });
            refresh();
        });
    }

    /** Whether the table holds no rows to select (the check boxes are then disabled). */
    protected abstract boolean tableIsEmpty();

    /** Colour of the column when the table is disabled. */
    protected abstract Color getDisabledColor();

    /** Registers changeListener to be told whenever the table's rows or selection change. */
    protected abstract void addListener(SimpleListener changeListener);

    /** Whether the selection may change now. */
    public boolean mayCheck() {
        return true;
    }

    private void refresh() {
        Runnable r = () -> {
            boolean empty = tableIsEmpty();
            cornerBox.setEnabled(!empty);
            cornerBox.setSelected(!empty && table.getRowCount() > 0 && table.getSelectedRowCount() == table.getRowCount());
            column.revalidate();
            column.repaint();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Adds or removes row from the selection, as its check box was clicked. */
    public void toggleRow(int row) {
        if (row < 0 || row >= table.getRowCount() || !mayCheck()) {
            return;
        }
        if (table.isRowSelected(row)) {
            table.removeRowSelectionInterval(row, row);
        } else {
            table.addRowSelectionInterval(row, row);
        }
        refresh();
    }

    private final class CheckColumn extends JComponent {
        private final JCheckBox renderer = new JCheckBox();

        CheckColumn() {
            renderer.setOpaque(false);
            renderer.setHorizontalAlignment(SwingConstants.CENTER);
            setToolTipText("Tick documents to add them to the selection");
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (!tableIsEmpty() && table.isEnabled()) {
                        toggleRow(table.rowAtPoint(new Point(0, e.getY())));
                    }
                }
            });
        }

        public Dimension getPreferredSize() {
            return new Dimension(WIDTH, table.getPreferredSize().height);
        }

        protected void paintComponent(Graphics g) {
            g.setColor(table.isEnabled() ? table.getBackground() : getDisabledColor());
            Rectangle clip = g.getClipBounds();
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            if (tableIsEmpty()) {
                return;
            }
            int first = Math.max(0, table.rowAtPoint(new Point(0, clip.y)));
            int last = table.rowAtPoint(new Point(0, clip.y + clip.height));
            if (last < 0) {
                last = table.getRowCount() - 1;
            }
            for (int row = first; row <= last; row++) {
                Rectangle cell = table.getCellRect(row, 0, true);
                renderer.setSelected(table.isRowSelected(row));
                renderer.setBounds(0, cell.y, WIDTH, cell.height);
                Graphics cg = g.create(0, cell.y, WIDTH, cell.height);
                renderer.paint(cg);
                cg.dispose();
            }
        }
    }
}
