package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class DocumentTable$15
    implements SimpleListener
{

    /**
     * Menu actions are rechecked on each change, through ThreadUtilities so that checkMenuActions
     * runs on the UI thread.
     */
    public void objectChanged()
    {
        Runnable runnable = new Runnable() {

            public void run()
            {
                this$1.this$0.checkMenuActions();
            }

            final DocumentTable$15 this$1;

            
            {
                this$1 = DocumentTable$15.this;
            }
        };
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    final DocumentTable this$0;

    DocumentTable$15(DocumentTable table)
    {
        this$0 = table;
    }
}
