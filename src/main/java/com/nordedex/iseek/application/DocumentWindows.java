/*
 * Keeps a static registry of open document windows. It also notifies documentChangeListeners
 * whenever a window is added, closed or retitled, so the documents menu can be rebuilt from
 * getDocumentActions. Each registered frame gets a window listener that removes it from the
 * registry on close, and a property listener for title changes. tryCloseAllDocuments asks the main
 * frame first and then each document frame. setMainFrame must be called before it.
 * scheduleDocumentCheck queues a delayed check that every viewed document still exists.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Contains a list of open document windows and data to populate the documents menu.
 */
public class DocumentWindows {
    /**
     * Changes to the list happen while holding its own monitor. Iteration uses a snapshot from
     * getDocumentFramesCopy, so frames that close during a loop do not disturb it.
     */
    private static final List<ISeekDocumentFrame> documentFrames = new ArrayList<ISeekDocumentFrame>();
    private static ISeekFrame mainFrame;

    public static void addDocumentFrame(final ISeekDocumentFrame frame) {
        synchronized(documentFrames) {
            documentFrames.add(frame);
        }
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                synchronized(documentFrames) {
                    documentFrames.remove(frame);
                }
                // The listener removes itself once the window has closed, so it runs at most once
                // per frame.
                frame.removeWindowListener(this);
                documentChangeListeners.fire();
            }
        });
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                //check that the window title has changed.
                if(evt != null && "title".equals(evt.getPropertyName())) {
                    DocumentWindows.documentChangeListeners.fire();
                }
            }
        });
        // Listeners are notified immediately after registration, so the new window appears in the
        // menu without waiting for a title change.
        documentChangeListeners.fire();

    }

    /**
     * @return the number of open document windows.
     */
    public static int getDocumentFrameCount() {
        return documentFrames.size();
    }

    public static final SimpleListenerManager documentChangeListeners = new SimpleListenerManager();

    private static final List<GeneiousAction> noDocumentActions;

    static {
        // A single disabled placeholder entry is created once and returned whenever no document
        // windows are open.
        noDocumentActions = Arrays.asList((GeneiousAction)new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("No document windows open"), 0.1)) {
            public void actionDone(ActionEvent e) {
            }
        });
        for(GeneiousAction action: noDocumentActions) {
            action.setEnabled(false);
        }
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    public static List<GeneiousAction> getDocumentActions() {
        // Each call with open windows builds new actions from a snapshot. Each action brings its
        // frame to the front and requests focus.
        if(documentFrames.size() == 0) {
            return noDocumentActions;
        }
        List<GeneiousAction> documentActions = new ArrayList<GeneiousAction>();
        for(final ISeekDocumentFrame documentFrame : getDocumentFramesCopy()) {
            documentActions.add(new GeneiousAction(documentFrame.getTitle()) {
                public void actionPerformed(ActionEvent e) {
                    documentFrame.toFront();
                    documentFrame.requestFocus();
                }
            });
        }
        return documentActions;
    }


    /**
     * Tries to close all document frames.
     *
     * @return true if all document frames were closed.
     */
    public static boolean tryCloseAllDocuments() {
        // The main frame is asked first. The first frame that refuses stops the loop, and any
        // frames already closed stay closed.
        if(! mainFrame.canClose()) {
            return false;
        }

        for (ISeekDocumentFrame frame : getDocumentFramesCopy()) {
            if(! frame.tryClose()) {
                return false;
            }
        }
        return true;
    }

    private static List<ISeekDocumentFrame> getDocumentFramesCopy() {
        synchronized(documentFrames) {
            return new ArrayList<ISeekDocumentFrame>(documentFrames);
        }
    }

    private static final Runnable checkDocumentsTask = new Runnable() {
        public void run() {
            for(ISeekDocumentFrame iSeekDocumentFrame : getDocumentFramesCopy()) {
                iSeekDocumentFrame.checkViewedDocumentsExist();
            }
        }
    };
    public static void scheduleDocumentCheck() {
        // Queues the existence check through CallSoon with a 100 ms delay, after which each open
        // document frame checks its viewed documents.
        CallSoon.add(checkDocumentsTask, 100L, true);
    }

    /**
     * @param mainFrame the mainFrame to set
     */
    public static void setMainFrame(ISeekFrame mainFrame) {
        DocumentWindows.mainFrame = mainFrame;
    }
}
