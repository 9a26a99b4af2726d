package com.nordedex.iseek.doctable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DocumentTable$36 extends MouseMotionAdapter
{

    public void mouseDragged(MouseEvent e)
    {
        // The test uses the drag's x with a fixed y of 5. The flag limits scrolling to one
        // scroller per excursion outside the visible area, and moving back inside resets it.
        if(!this$0.getVisibleRect().contains(e.getX(), 5))
        {
            if(!this$0.headerDragScrolling)
            {
                this$0.headerDragScrolling = true;
                HeaderDragScroller headerDragScroller = new HeaderDragScroller(this, "Respond to document table mouse drag");
                headerDragScroller.start();
            }
        } else
        {
            this$0.headerDragScrolling = false;
        }
    }

    final DocumentTable this$0;

    DocumentTable$36(DocumentTable table)
    {
        super();
        this$0 = table;
    }
}
