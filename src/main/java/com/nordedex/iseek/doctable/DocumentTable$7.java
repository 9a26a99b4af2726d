package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import javax.swing.SwingUtilities;

final class DocumentTable$7
    implements Runnable
{

    /**
     * The frame refresh goes on the event queue rather than running inside this call.
     */
    public void run()
    {
        Runnable refresher = new FrameViewerRefresher(this);
        SwingUtilities.invokeLater(refresher);
    }

    final ISeekDocumentFrame val$frame;

    DocumentTable$7(ISeekDocumentFrame frame)
    {
        val$frame = frame;
    }
}
