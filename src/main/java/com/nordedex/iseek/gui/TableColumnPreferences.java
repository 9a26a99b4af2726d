package com.nordedex.iseek.gui;

import javax.swing.*;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Keeps a table's column layout in preferences, under a node named after the table: the column order
 * and widths (by column name), the sort column (name and index) and direction, and the defaults used
 * before the user changed anything (default column order, default sort).
 */
public class TableColumnPreferences {
    private static final String ORDER = "columnOrder";
    private static final String WIDTH_PREFIX = "width.";
    private static final String SORT_NAME = "sortColumnName";
    private static final String SORT_INDEX = "sortColumn";
    private static final String SORT_REVERSED = "sortColumnReversed";
    private static final String DEFAULT_ON = "defaultColumnsOn";
    private static final String DEFAULT_OFF = "defaultColumnsOff";
    private static final String DEFAULT_SORT_NAME = "defaultSortColumnName";
    private static final String DEFAULT_SORT_REVERSED = "defaultSortColumnReversed";
    private static final String SEPARATOR = "\t";

    private TableColumnPreferences() {
    }

    private static Preferences node(Preferences prefs, String tableName) {
        return prefs.node(tableName);
    }

    private static List<String> split(String joined) {
        if (joined == null || joined.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(joined.split(SEPARATOR));
    }

    /** The sort column's name: the one the user chose, else the default sort column (null if neither). */
    public static String getSortColumnName(Preferences prefs, String tableName) {
        Preferences node = node(prefs, tableName);
        return node.get(SORT_NAME, node.get(DEFAULT_SORT_NAME, null));
    }

    public static void setSortColumnName(Preferences prefs, String tableName, String columnName) {
        if (columnName != null) {
            node(prefs, tableName).put(SORT_NAME, columnName);
        }
    }

    public static void setSortColumn(Preferences prefs, String tableName, int column) {
        node(prefs, tableName).putInt(SORT_INDEX, column);
    }

    /** Whether the sort is in reverse order: as the user chose, else as the default sort says. */
    public static boolean isSortColumnReversed(Preferences prefs, String tableName) {
        Preferences node = node(prefs, tableName);
        return node.getBoolean(SORT_REVERSED, node.getBoolean(DEFAULT_SORT_REVERSED, false));
    }

    public static void setSortColumnReversed(Preferences prefs, String tableName, boolean reversed) {
        node(prefs, tableName).putBoolean(SORT_REVERSED, reversed);
    }

    /** The sort used until the user picks one. */
    public static void setDefaultSort(Preferences prefs, String tableName, String columnName, boolean reversed) {
        Preferences node = node(prefs, tableName);
        if (columnName != null) {
            node.put(DEFAULT_SORT_NAME, columnName);
        }
        node.putBoolean(DEFAULT_SORT_REVERSED, reversed);
    }

    /** The columns shown (in this order) and hidden until the user changes the layout. */
    public static void setDefaultColumns(Preferences prefs, String tableName, String[] columnsOn, String[] columnsOff) {
        Preferences node = node(prefs, tableName);
        node.put(DEFAULT_ON, String.join(SEPARATOR, columnsOn));
        node.put(DEFAULT_OFF, String.join(SEPARATOR, columnsOff));
    }

    public static List<String> getDefaultColumnsOn(Preferences prefs, String tableName) {
        return split(node(prefs, tableName).get(DEFAULT_ON, ""));
    }

    /**
     * Saves the order and widths of the table's columns (except those named in columnsToSkip).
     * fillColumn, the column that takes up spare width, has no saved width.
     */
    public static void saveColumns(Preferences prefs, String tableName, JTable table, Collection<String> columnsToSkip, String fillColumn) {
        Preferences node = node(prefs, tableName);
        TableColumnModel columns = table.getColumnModel();
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            String name = String.valueOf(column.getHeaderValue());
            if (columnsToSkip != null && columnsToSkip.contains(name)) {
                continue;
            }
            order.add(name);
            if (!name.equals(fillColumn)) {
                node.putInt(WIDTH_PREFIX + name, column.getWidth());
            }
        }
        List<String> previous = split(node.get(ORDER, ""));
        for (String name : previous) {
            if (!order.contains(name)) {
                order.add(name);
            }
        }
        node.put(ORDER, String.join(SEPARATOR, order));
    }

    /**
     * Puts the table's columns into the saved order (columns never saved keep their place after the
     * saved ones, following the default order) and gives them their saved widths. fillColumn takes the
     * width left over.
     */
    public static void restoreColumns(Preferences prefs, String tableName, JTable table, Collection<String> columnsToSkip, String fillColumn) {
        Preferences node = node(prefs, tableName);
        List<String> order = new ArrayList<String>(split(node.get(ORDER, "")));
        for (String name : getDefaultColumnsOn(prefs, tableName)) {
            if (!order.contains(name)) {
                order.add(name);
            }
        }
        TableColumnModel columns = table.getColumnModel();
        int target = 0;
        for (String name : order) {
            int index = indexOf(columns, name);
            if (index >= 0 && (columnsToSkip == null || !columnsToSkip.contains(name))) {
                if (index != target) {
                    columns.moveColumn(index, target);
                }
                target++;
            }
        }
        int used = 0;
        TableColumn fill = null;
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            String name = String.valueOf(column.getHeaderValue());
            if (name.equals(fillColumn)) {
                fill = column;
                continue;
            }
            int width = node.getInt(WIDTH_PREFIX + name, -1);
            if (width > 0) {
                column.setPreferredWidth(width);
                column.setWidth(width);
            }
            used += column.getPreferredWidth();
        }
        if (fill != null && table.getParent() != null) {
            int spare = table.getParent().getWidth() - used;
            if (spare > fill.getMinWidth()) {
                fill.setPreferredWidth(spare);
                fill.setWidth(spare);
            }
        }
    }

    private static int indexOf(TableColumnModel columns, String name) {
        for (int i = 0; i < columns.getColumnCount(); i++) {
            if (name.equals(String.valueOf(columns.getColumn(i).getHeaderValue()))) {
                return i;
            }
        }
        return -1;
    }
}
