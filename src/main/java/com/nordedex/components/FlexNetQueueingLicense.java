package com.nordedex.components;

import javax.swing.*;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The header sort manager of a table (the document table declares it under this name). A click on a
 * column header makes that column the sort column, or, when it already is, reverses the direction;
 * then the callback runs so that the table sorts again. The header shows an arrow at the sort column,
 * and "sorting..." while a sort is in progress.
 */
public class FlexNetQueueingLicense {
    private final JTable table;
    private final Runnable onSortChanged;
    private int sortingColumn = -1;
    private boolean reverse;
    private boolean sortingInProgress;

    /**
     * @param table          the table whose header is clicked
     * @param onSortChanged  run after the user changed the sort column or direction
     * @param startReversed  the direction of a newly chosen sort column
     */
    public FlexNetQueueingLicense(JTable table, Runnable onSortChanged, boolean startReversed) {
        this.table = table;
        this.onSortChanged = onSortChanged;
        this.reverse = startReversed;
        final boolean newColumnReverse = startReversed;
        final JTableHeader header = table.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger() || header.getResizingColumn() != null) {
                    return;
                }
                int viewColumn = header.columnAtPoint(e.getPoint());
                if (viewColumn < 0) {
                    return;
                }
                headerClicked(FlexNetQueueingLicense.this.table.convertColumnIndexToModel(viewColumn), newColumnReverse);
            }
        });
        final TableCellRenderer original = header.getDefaultRenderer();
        header.setDefaultRenderer((t, value, isSelected, hasFocus, row, column) -> {
            Component c = original.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel && t != null && t.convertColumnIndexToModel(column) == sortingColumn) {
                String arrow = reverse ? " \u25BC" : " \u25B2";
                ((JLabel) c).setText(value + arrow + (sortingInProgress ? " (sorting...)" : ""));
            }
            return c;
        });
    }

    /** A click on the header of column (a model index): choose it, or reverse it if already chosen. */
    public void headerClicked(int column, boolean newColumnReverse) {
        if (column == sortingColumn) {
            reverse = !reverse;
        } else {
            sortingColumn = column;
            reverse = newColumnReverse;
        }
        table.getTableHeader().repaint();
        onSortChanged.run();
    }

    public int getSortingColumn() {
        return sortingColumn;
    }

    public void setSortingColumn(int column) {
        this.sortingColumn = column;
        table.getTableHeader().repaint();
    }

    public boolean isSortingColumnReverse() {
        return reverse;
    }

    public void setSortingColumnReverse(boolean reverse) {
        this.reverse = reverse;
        table.getTableHeader().repaint();
    }

    /** Shows in the header that a sort is running; may be called from any thread. */
    public void setSortingInProgress(boolean inProgress) {
        this.sortingInProgress = inProgress;
        SwingUtilities.invokeLater(() -> table.getTableHeader().repaint());
    }
}
