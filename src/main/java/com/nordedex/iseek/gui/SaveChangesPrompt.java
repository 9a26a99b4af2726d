package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks what to do with unsaved viewer changes before something replaces or bypasses them, and carries a
 * sequence selection to the viewers that will show the documents next.
 */
public class SaveChangesPrompt {

    /** Where a viewers panel is: in the main window or in a document window of its own. */
    public enum ViewerLocation {
        MAIN_FRAME, DOCUMENT_FRAME
    }

    /** The buttons of the unsaved changes question: save, discard, cancel. */
    public static final String[] DEFAULT_OPTIONS = {"Save", "Don't Save", "Cancel"};

    private static List<AnnotatedPluginDocument> pendingDocuments;
    private static SequenceSelection pendingSelection;

    /**
     * With no unsaved changes (saveAction null or disabled) returns true at once. Otherwise asks Save /
     * Don't Save / Cancel with whyToSave: Save runs the save action; if the changes are still unsaved
     * afterwards, whatIfSaveFails asks whether to go on anyway. Returns whether to go on.
     */
    public static boolean confirmUnsavedChanges(GeneiousAction saveAction, String whyToSave, String whatIfSaveFails, Component parent) {
        if (saveAction == null || !saveAction.isEnabled()) {
            return true;
        }
        String message = "<html><b>Do you want to save your changes?</b><br><br>" + whyToSave + "</html>";
        Object choice = Dialogs.showDialog(new Dialogs.DialogOptions(DEFAULT_OPTIONS, "Save Changes?", parent, Dialogs.DialogIcon.QUESTION), message);
        if (DEFAULT_OPTIONS[1].equals(choice)) {
            return true;
        }
        if (!DEFAULT_OPTIONS[0].equals(choice)) {
            return false;
        }
        saveAction.actionPerformed(null);
        if (!saveAction.isEnabled()) {
            return true;
        }
        return Dialogs.showYesNoDialog(whatIfSaveFails, "Changes Not Saved", parent, Dialogs.DialogIcon.WARNING);
    }

    /** Same as confirmUnsavedChanges. */
    public static boolean confirm(GeneiousAction saveAction, String whyToSave, String whatIfSaveFails, Component parent) {
        return confirmUnsavedChanges(saveAction, whyToSave, whatIfSaveFails, parent);
    }

    /**
     * Remembers selection for the documents about to be selected: the next viewers panel that shows
     * exactly these documents applies it to its viewers (see takePendingSelection).
     */
    public static synchronized void prompt(List<AnnotatedPluginDocument> documents, SequenceSelection selection) {
        pendingDocuments = selection == null ? null : new ArrayList<AnnotatedPluginDocument>(documents);
        pendingSelection = selection;
    }

    /** The selection remembered by prompt for exactly these documents (then forgotten), else null. */
    static synchronized SequenceSelection takePendingSelection(List<AnnotatedPluginDocument> documents) {
        if (pendingSelection == null || !pendingDocuments.equals(documents)) {
            return null;
        }
        SequenceSelection selection = pendingSelection;
        pendingSelection = null;
        pendingDocuments = null;
        return selection;
    }
}
