/*
 * Starts a combo box cell edit. It focuses the combo, attaches a listener that ends editing once
 * the combo loses focus, and opens the popup only while the combo is on screen.
 */
package com.nordedex.iseek.doctable;

class ComboEditorStartRunnable implements Runnable {
    final DocumentTable.GeneiousComboCellEditor.ComboEditorContext editor;

    ComboEditorStartRunnable(DocumentTable.GeneiousComboCellEditor.ComboEditorContext objectGeneiousComboCellEditor) {
        this.editor = objectGeneiousComboCellEditor;
    }

    public void run() {
        editor.comboBox.requestFocusInWindow();
        editor.comboBox.addFocusListener(new EditorFocusLostListener(this));
        if (editor.comboBox.isShowing()) {
            editor.comboBox.showPopup();
        }
    }
}
