package com.nordedex.iseek.doctable;

import java.util.Iterator;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.nordedex.utilities.EdtUtilities;

class DocumentTable$12
    implements ListSelectionListener
{

    public void valueChanged(ListSelectionEvent e)
    {
        if(e.getValueIsAdjusting())
            return;
        // Coalesces a burst of selection events into one deferred selectionChanged call. The flag
        // is cleared before that call runs, so a change made during it schedules another.
        if(this$0.pendingSelectionChanged)
            return;
        this$0.pendingSelectionChanged = true;
        EdtUtilities.invokeLater(new Runnable() {

            public void run()
            {
                owner.this$0.pendingSelectionChanged = false;
                owner.this$0.selectionChanged();
            }

            final DocumentTable$12 owner;


            {
                owner = DocumentTable$12.this;
            }
        });
        ListSelectionListener listener;
        // Registered listeners still get every non-adjusting event at once, even while the table's
        // own update is pending.
        for(Iterator iterator = this$0.listSelectionListeners.iterator(); iterator.hasNext(); listener.valueChanged(e))
            listener = (ListSelectionListener)iterator.next();

    }

    final DocumentTable this$0;

    DocumentTable$12(DocumentTable table)
    {
        this$0 = table;
    }
}
