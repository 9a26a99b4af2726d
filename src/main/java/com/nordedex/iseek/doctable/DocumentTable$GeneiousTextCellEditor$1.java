package com.nordedex.iseek.doctable;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

import com.nordedex.utilities.EdtUtilities;

import unnamed.DebugLog;

class DocumentTable$GeneiousTextCellEditor$1 extends DefaultCellEditor.EditorDelegate
{

    public void setValue(Object value)
    {
        // getEditorValue must return a String or null, or the cast fails. The start runnable is
        // queued so it runs after the table has installed the editor.
        val$textField.setText((String)this$1.getEditorValue(value));
        Runnable runnable = new EditorStartRunnable(this);
        DebugLog.log("setVal cell editor");
        EdtUtilities.invokeLater(runnable);
    }

    public Object getCellEditorValue()
    {
        return val$textField.getText();
    }

    final DocumentTable.GeneiousTextCellEditor this$1;
    final boolean val$isTheNameColumn;
    final DocumentTable val$table;
    final JTextField val$textField;

    DocumentTable$GeneiousTextCellEditor$1(DocumentTable.GeneiousTextCellEditor editor, DocumentTable table, JTextField textField, boolean isTheNameColumn)
    {
        editor.super();
        this$1 = editor;
        val$table = table;
        val$textField = textField;
        val$isTheNameColumn = isTheNameColumn;
    }
}
