package com.nordedex.iseek.doctable;

import javax.swing.JTextField;

class DocumentTable$32 extends DocumentTable.GeneiousTextCellEditor
{

    public Object getCellEditorValue()
    {
        Object ret = super.getCellEditorValue();
        // The partial number entries "-", "." and "-." count as empty. Other text is parsed, so
        // "1.5" gives 1.5 and "abc" throws NumberFormatException.
        if(!ret.equals("-") && !ret.equals(".") && !ret.equals("-."))
        {
            if(!ret.equals(""))
                ret = Double.valueOf(Double.parseDouble((new StringBuilder()).append(ret).toString()));
        } else
        {
            ret = "";
        }
        return ret;
    }

    final DocumentTable this$0;

    DocumentTable$32(DocumentTable table, JTextField textField)
    {
        table.super(textField);
        this$0 = table;
    }
}
