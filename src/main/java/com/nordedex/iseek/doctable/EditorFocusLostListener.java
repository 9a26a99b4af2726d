/*
 * Ends the table edit when the combo editor loses focus. JTable.editingStopped copies the editor's
 * current value into the model and removes the editor.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class EditorFocusLostListener extends FocusAdapter {
    final ComboEditorStartRunnable editorStartRunnable;

    EditorFocusLostListener(ComboEditorStartRunnable comboEditorStartRunnable) {
        this.editorStartRunnable = comboEditorStartRunnable;
    }

    @Override
    public void focusLost(FocusEvent e) {
        editorStartRunnable.editor.table.editingStopped(null);
    }
}
