/*
 * Starts a text cell edit by focusing the field, attaching a focus listener and preselecting the
 * text.
 */
package com.nordedex.iseek.doctable;

class EditorStartRunnable implements Runnable {
    final DocumentTable.GeneiousTextCellEditor.TextEditorContext editor;

    EditorStartRunnable(DocumentTable.GeneiousTextCellEditor.TextEditorContext textGeneiousTextCellEditor) {
        this.editor = textGeneiousTextCellEditor;
    }

    public void run() {
        editor.textField.requestFocusInWindow();
        editor.textField.addFocusListener(new TextEditorFocusListener(this));
        editor.textField.setSelectionStart(0);
        // We want to exclude the (reversed) part if
        // there is one.
        String currName = editor.textField.getText();
        int endSelect;
        endSelect = currName.length();
        // In the name column a trailing " (reversed)" stays unselected. For "Seq1 (reversed)" (15
        // characters) the end is 15 − 11 = 4, selecting just "Seq1".
        if (editor.isTheNameColumn && currName.endsWith(" (reversed)")) {
            endSelect -= " (reversed)".length();
        }
        editor.textField.setSelectionEnd(endSelect);
        editor.textField.repaint();
    }
}
