/*
 * Shows every key of the user-editable preference node, sorted, in a two-column table where only
 * the value column can be edited. On OK it writes each row's value back, trimmed. Rows are read
 * once, when the dialog opens. If the store cannot be read, an error message is shown and no table
 * opens.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * "Advanced..." preferences: a table of the user-editable settings (key and value) whose values can be changed.
 */
class PreferencesEditor {

    static void showPreferencesEditorDialog() {
        Preferences preferences = UserEditablePreferences.getPreferences();
        String[] keys;
        try {
            keys = preferences.keys();
        } catch (BackingStoreException e) {
            JOptionPane.showMessageDialog(null, "Could not read the preferences: " + e.getMessage(), "Advanced Preferences", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Sorting gives a stable row order whatever order the backing store returns its keys in.
        java.util.Arrays.sort(keys);
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Setting", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Column 0 holds the key used when writing back, so only the value column may
                // change.
                return column == 1;
            }
        };
        for (String key : keys) {
            model.addRow(new Object[]{key, preferences.get(key, "")});
        }
        JTable table = new JTable(model);
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(600, 300));
        panel.add(scroll, BorderLayout.CENTER);
        int choice = JOptionPane.showConfirmDialog(null, panel, "Advanced Preferences", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) {
            return;
        }
        // A cell still being typed in when OK is pressed has not reached the model yet; stopping
        // the editor commits it, so the loop below sees the typed text.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            // Every row is written back, edited or not, so an untouched value that had surrounding
            // spaces is stored trimmed.
            preferences.put((String) model.getValueAt(row, 0), String.valueOf(model.getValueAt(row, 1)).trim());
        }
    }
}
