package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import com.nordedex.utilities.EdtUtilities;

class DocumentTable$GeneiousComboCellEditor$1 extends DefaultCellEditor.EditorDelegate
{

    public void setValue(Object value)
    {
        // The value passes through getEditorValue before selection. The start runnable is queued
        // so it runs after the table has installed the editor.
        val$comboBox.setSelectedItem(this$1.getEditorValue(value));
        Runnable runnable = new ComboEditorStartRunnable(this);
        EdtUtilities.invokeLater(runnable);
    }

    public Object getCellEditorValue()
    {
        return val$comboBox.getSelectedItem();
    }

    /**
     * A mouse drag does not change the row selection. Other mouse events and all non-mouse events
     * do.
     */
    public boolean shouldSelectCell(EventObject anEvent)
    {
        // 506 is MouseEvent.MOUSE_DRAGGED
        if(anEvent instanceof MouseEvent)
            return ((MouseEvent)anEvent).getID() != 506;
        else
            return true;
    }

    public boolean stopCellEditing()
    {
        // For an editable combo, typed text is committed as the selected item before the base
        // class reads the value.
        if(val$comboBox.isEditable())
            val$comboBox.actionPerformed(new ActionEvent(this$1.this$0, 0, ""));
        return super.stopCellEditing();
    }

    final DocumentTable.GeneiousComboCellEditor this$1;
    final JComboBox val$comboBox;
    final DocumentTable val$table;

    DocumentTable$GeneiousComboCellEditor$1(DocumentTable.GeneiousComboCellEditor editor, DocumentTable table, JComboBox comboBox)
    {
        editor.super();
        this$1 = editor;
        val$table = table;
        val$comboBox = comboBox;
    }
}
