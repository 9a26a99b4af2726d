/*
 * Presents another table model's rows in sorted order without changing that model. Columns and
 * cells are forwarded unchanged, but each row index passes through a view-to-model array that is
 * built lazily by getViewToModel. The array is dropped whenever the sort changes or the wrapped
 * model fires any event, so the next row access re-sorts. The header listener and the wrapped
 * header renderer both read sortingColumn and sortingStatus, so clicks and arrows stay in step
 * with setSortingStatus.
 */
package com.nordedex.iseek.gui.xjam;

import javax.swing.*;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A sorted view of another table model. Clicking a column header (once setTableHeader was called)
 * sorts by that column, ascending, then descending, then unsorted. Values that are Comparable of the
 * same class compare naturally, others by their text, case-insensitively; rows with equal values keep
 * the model order. modelIndex maps a row of the view to the row of the model.
 */
public class TableSorter extends AbstractTableModel {
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    private final TableModel tableModel;
    private int sortingColumn = -1;
    private int sortingStatus = NOT_SORTED;
    private Integer[] viewToModel;
    private JTableHeader tableHeader;
    /**
     * Clicks land on view columns, so the column is converted to a model index before it is
     * compared with sortingColumn.
     */
    private final MouseAdapter headerListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            int viewColumn = tableHeader.getColumnModel().getColumnIndexAtX(e.getX());
            // getColumnIndexAtX gives -1 when the click falls right of the last column; such
            // clicks are ignored.
            if (viewColumn < 0) {
                return;
            }
            int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
            // A newly clicked column starts from NOT_SORTED, so its first click sorts ascending
            // whatever the previous column's state was.
            int status = column == sortingColumn ? sortingStatus : NOT_SORTED;
            status = status == NOT_SORTED ? ASCENDING : status == ASCENDING ? DESCENDING : NOT_SORTED;
            setSortingStatus(column, status);
        }
    };

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        // Any change to the wrapped model invalidates the mapping, and the whole table is reported
        // as changed because the model's row numbers no longer match view rows.
        tableModel.addTableModelListener(e -> {
            viewToModel = null;
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        });
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /** Sorts by column: ASCENDING, DESCENDING or NOT_SORTED. */
    public void setSortingStatus(int column, int status) {
        // Clearing the column on NOT_SORTED makes getSortingStatus report NOT_SORTED for every
        // column.
        this.sortingColumn = status == NOT_SORTED ? -1 : column;
        this.sortingStatus = status;
        viewToModel = null;
        fireTableDataChanged();
        if (tableHeader != null) {
            tableHeader.repaint();
        }
    }

    public int getSortingStatus(int column) {
        return column == sortingColumn ? sortingStatus : NOT_SORTED;
    }

    /** Makes clicks on header sort, and shows the sort direction in the header. */
    public void setTableHeader(JTableHeader header) {
        // Detaches from the previous header so clicks there no longer sort this model.
        if (tableHeader != null) {
            tableHeader.removeMouseListener(headerListener);
        }
        tableHeader = header;
        if (header != null) {
            header.addMouseListener(headerListener);
            // The header's current renderer is kept and wrapped, so its look is kept and only the
            // label text gains the direction arrow.
            final TableCellRenderer original = header.getDefaultRenderer();
            header.setDefaultRenderer((table, value, isSelected, hasFocus, row, column) -> {
                Component c = original.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (c instanceof JLabel) {
                    // The renderer receives a view column, which is converted so arrows follow
                    // columns the user has dragged.
                    int status = getSortingStatus(table.convertColumnIndexToModel(column));
                    ((JLabel) c).setText(value + (status == ASCENDING ? " \u25B2" : status == DESCENDING ? " \u25BC" : ""));
                }
                return c;
            });
        }
    }

    private Integer[] getViewToModel() {
        if (viewToModel == null) {
            int rows = tableModel.getRowCount();
            Integer[] order = new Integer[rows];
            for (int i = 0; i < rows; i++) {
                order[i] = i;
            }
            if (sortingStatus != NOT_SORTED && sortingColumn >= 0) {
                // Rows are compared by their values in the sorting column; Arrays.sort on objects
                // is stable, so equal values keep model order even with the reversed comparator.
                Comparator<Integer> comparator = (a, b) -> compareValues(tableModel.getValueAt(a, sortingColumn), tableModel.getValueAt(b, sortingColumn));
                Arrays.sort(order, sortingStatus == ASCENDING ? comparator : comparator.reversed());
            }
            viewToModel = order;
        }
        return viewToModel;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls come first when ascending: compareValues(null, "x") is -1 and
            // compareValues(null, null) is 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        // Mixed classes compare as text, so Integer 10 against String "9" compares "10" with "9"
        // and 10 comes first.
        return a.toString().compareToIgnoreCase(b.toString());
    }

    /** The model row shown at viewRow. */
    public int modelIndex(int viewRow) {
        // A viewRow outside 0..getRowCount()-1 throws ArrayIndexOutOfBoundsException.
        return getViewToModel()[viewRow];
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}
