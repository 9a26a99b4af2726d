/*
 * Window owned by the main frame that hosts a SplittableViewersPanel and registers itself with
 * DocumentWindows once built. Closing always goes through tryClose, which refuses while a viewer
 * is saving or when the panel declines to clear. checkViewedDocumentsExist disposes the window
 * once a shown document has been deleted.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.utilities.WindowHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;

import unnamed.DebugLog;

/**
 * An auxiliary frame owned by the main frame that shows a SplittableViewersPanel.
 * The frame registers itself with DocumentWindows when created.
 */
public class ISeekDocumentFrame extends AuxilaryFrame {

    private final SplittableViewersPanel documentPanel;
    /**
     * Stays null unless setSequenceSelection is called after construction.
     */
    private SequenceSelection sequenceSelection;

    /**
     * Returns whether the frame was disposed: a saving viewer blocks closing outright, and a false
     * from documentPanel.clear() keeps the window open.
     */
    public boolean tryClose() {
        if(documentPanel.isAnyViewerCurrentlySaving()) {
            DebugLog.log("disable close due to document currently saving");
            return false;
        }
        if(documentPanel.clear()) {
            dispose();
            return true;
        }
        return false;
    }

    public ISeekDocumentFrame(SplittableViewersPanel documentPanel) {
        super((DocumentFrame) GuiUtilities.getMainFrame());
        // Swing does not close the window itself; the listener below calls tryClose, so the saving
        // and clear checks can veto the close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                tryClose();
            }
        });
        this.documentPanel = documentPanel;
        WindowHelper.setupFrame(this);
        getSaveAction().setEnabled(false);
        getSaveAsAction().setEnabled(false);
        this.setSize(new Dimension(1024, 720));
        setLocationRelativeTo(getOwner());
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(documentPanel, BorderLayout.CENTER);
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            // Turning the shared ToolTipManager off and back on when focus is lost hides any
            // tooltip still showing.
            public void windowLostFocus(WindowEvent e) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
        // Registration comes last, so the frame is only listed once its panel and layout are in
        // place.
        DocumentWindows.addDocumentFrame(this);
    }

    public JComponent getExportableComponent() {
        return documentPanel.getSelectedViewerWrapper();
    }

    /**
     * Disposes of the frame if any of the viewed documents have been deleted.
     */
    public void checkViewedDocumentsExist() {
        if(documentPanel.isAnyDocumentDeleted()) {
            dispose();
        }
    }

    public SplittableViewersPanel getDocumentPanel() {
        return documentPanel;
    }


    public void setSequenceSelection(SequenceSelection selection) {
        this.sequenceSelection = selection;
    }

    /**
     * @return the sequence selection which generated this result, or {@code null} if none.
     */
    @Nullable
    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }
}
