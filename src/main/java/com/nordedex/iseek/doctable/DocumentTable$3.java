package com.nordedex.iseek.doctable;

import javax.swing.JComboBox;

class DocumentTable$3 extends DocumentTable.GeneiousComboCellEditor
{

    /**
     * Combo text is turned into a Boolean. Only "true", in any case, gives TRUE; any other text
     * gives FALSE; null stays null.
     */
    public Object getCellEditorValue()
    {
        Object value = super.getCellEditorValue();
        if(value != null)
            return Boolean.valueOf(Boolean.parseBoolean((new StringBuilder()).append(value).toString()));
        else
            return null;
    }

    final DocumentTable this$0;

    DocumentTable$3(DocumentTable table, JComboBox comboBox)
    {
        table.super(comboBox);
        this$0 = table;
    }
}
