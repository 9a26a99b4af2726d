package com.nordedex.iseek.doctable;

import com.nordedex.components.DateChooser;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;

class DocumentTable$DateCellEditor$1 extends DefaultCellEditor.EditorDelegate
{

    /**
     * The date is picked in the chooser during setValue. Swing calls setValue while the table is
     * still installing the editor, so stopping is deferred to a later event.
     */
    public void setValue(Object value)
    {
        DateChooser dateChooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);
        // With no current value, the chooser opens without a preset date.
        if(value == null)
            this$1.newDate = dateChooser.select();
        else
            this$1.newDate = dateChooser.select((Date)value);
        dateChooser.dispose();
        EdtUtilities.invokeLater(new Runnable() {

            public void run()
            {
                this$1.this$1.this$0.editingStopped(null);
            }

            final DocumentTable$DateCellEditor$1 this$1;

            
            {
                this$1 = DocumentTable$DateCellEditor$1.this;
            }
        });
    }

    public Object getCellEditorValue()
    {
        return this$1.newDate;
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

    final DocumentTable.DateCellEditor this$1;
    final DocumentTable val$table;

    DocumentTable$DateCellEditor$1(DocumentTable.DateCellEditor editor, DocumentTable table)
    {
        editor.super();
        this$1 = editor;
        val$table = table;
    }
}
