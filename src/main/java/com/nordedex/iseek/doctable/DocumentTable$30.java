package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Final setup of a newly opened document frame.
 */
final class DocumentTable$30
    implements Runnable
{

    public void run()
    {
        // Posted to the event queue, so it runs after the events already waiting there.
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                List viewers = this$1.val$panel.getViewerWrappersWithSelectedFirst();
                // A frame whose only viewer is the load-documents viewer is disposed instead of
                // shown. Any other set of viewers, including none, gets the menu bar, the title
                // and visibility.
                if(viewers.size() == 1 && ((DocumentViewerWrapper)viewers.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer)
                {
                    this$1.val$frame.dispose();
                } else
                {
                    // Menu bar and title are set before setVisible, so the frame first appears
                    // complete.
                    this$1.val$menuManager.assignDocumentFrameMenuBar(this$1.val$frame);
                    this$1.val$frame.setTitle(this$1.val$panel.getNameForDocuments());
                    this$1.val$frame.setVisible(true);
                }
            }

            final DocumentTable$30 this$1;

            
            {
                this$1 = DocumentTable$30.this;
            }
        });
    }

    final ISeekDocumentFrame val$frame;
    final MainMenuManager val$menuManager;
    final SplittableViewersPanel val$panel;

    DocumentTable$30(SplittableViewersPanel panel, ISeekDocumentFrame frame, MainMenuManager menuManager)
    {
        val$panel = panel;
        val$frame = frame;
        val$menuManager = menuManager;
    }
}
