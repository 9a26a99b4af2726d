package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Leaving the text field of a cell edit commits the edit rather than cancelling it.
 */
class TextEditorFocusListener extends FocusAdapter {
    final EditorStartRunnable editorStartRunnable;

    TextEditorFocusListener(EditorStartRunnable editorStartRunnable) {
        this.editorStartRunnable = editorStartRunnable;
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (e.isTemporary()) {
            return;
        }
        editorStartRunnable.editor.textField.removeFocusListener(this);
        if (editorStartRunnable.editor.table.isEditing()) {
            editorStartRunnable.editor.table.getCellEditor().stopCellEditing();
        }
    }
}
