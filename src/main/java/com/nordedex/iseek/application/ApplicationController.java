/*
 * Builds the standard menu and toolbar actions of the main window and keeps their enabled and
 * selected states in step with the focused document table and the current service. The window
 * calls initializeActions once to hand the actions to the MainMenuManager. It then passes state in
 * through updateForTarget, setDocuments, setDownloadActions, setSearchAction and the set...Enabled
 * methods, each of which refreshes the actions it affects. Document actions find their table
 * through getTargetTable, which prefers the stored target and falls back to the keyboard focus
 * owner. Download, Cancel Download and Search forward to delegate actions supplied from outside
 * and do nothing while none is set.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.MainFrameCallbacks;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.privateApi.plugin.WrapperPluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.plugin.DocumentSaver;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.iseek.standard.preferences.PreferencesExporter;
import com.nordedex.iseek.standard.preferences.PreferencesImporter;
import jebl.util.ProgressListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The standard actions of the main window's File, Edit, View, Tools and Help menus. Actions that work on documents
 * act on the document table that has the focus (the menu target) or else the one of the selected folder.
 */
public class ApplicationController {

    /**
     * What the help actions ask of the main window.
     */
    public interface ControllerContext {
        void showHelp();

        void hideHelp();

        /**
         * Called by the Tutorial action only after it has selected the help toggle.
         */
        void showTutorial();
    }

    /**
     * Static, so one instance is shared by every controller. Preferences, Plugins and wrapper
     * plugins use consecutive Tools location values.
     */
    public static final GeneiousAction toolsActionOne = new GeneiousAction(new GeneiousActionOptions("Preferences...",
            "Change the settings of this program").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.95)) {
        public void actionPerformed(ActionEvent e) {
            showPreferences();
        }
    };

    public static final GeneiousAction toolsActionTwo = new GeneiousAction(new GeneiousActionOptions("Plugins...",
            "Install, update and remove plugins").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.96)) {
        public void actionPerformed(ActionEvent e) {
            // true makes showPreferences select the dialog's document tab before showing it.
            showPreferences(true);
        }
    };

    /** Opens the wrapper plugin manager, which registers itself with WrapperPluginUtilities when it starts. */
    public static final GeneiousAction wrapperPluginsAction = new GeneiousAction(new GeneiousActionOptions("Create/Edit Wrapper Plugin...",
            "Turn a command line program into a plugin").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.97)) {
        public void actionPerformed(ActionEvent e) {
            WrapperPluginUtilities.showWrapperPluginGui();
        }
    };

    /** Shows the preferences dialog on its General tab (or the tab last shown). */
    public static void showPreferences() {
        showPreferences(false);
    }

    /**
     * Builds, initializes and shows a fresh dialog on every call. The dialog is created on the
     * event dispatch thread, so a call from another thread queues the work and returns before the
     * dialog appears.
     */
    static void showPreferences(final boolean pluginsTab) {
        Runnable show = new Runnable() {
            public void run() {
                PreferencesDialog dialog = new PreferencesDialog();
                dialog.initialize();
                if (pluginsTab) {
                    dialog.selectDocumentTab();
                }
                dialog.showDialog();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    private final MainMenuManager menuManager;
    private final ControllerContext context;

    /**
     * Set by updateForTarget. While it is null, getTargetTable uses the keyboard focus owner
     * instead.
     */
    private JComponent target;
    /**
     * Never null: it starts empty and setDocuments replaces it with a copy. Its only use is to
     * decide whether Select All is enabled.
     */
    private List<AnnotatedPluginDocument> shownDocuments = Collections.emptyList();
    /**
     * Sets documentsSelected in setDocuments. The document actions themselves read the live table
     * selection through currentSelection, not this list.
     */
    private List<AnnotatedPluginDocument> selectedDocuments = Collections.emptyList();
    // Whether the document table has a selection: told on every selection change (setDocumentActionsEnabled).
    private boolean documentsSelected = false;
    private List<GeneiousAction> tableColumnActions = Collections.emptyList();
    /**
     * Supplied through setDownloadActions. The File actions forward their events to these, and
     * updateActionStates copies their enabled state onto the menu items.
     */
    private Action downloadDelegate;
    private Action cancelDownloadDelegate;
    private Action searchDelegate;
    /**
     * Makes initializeActions run only once, so actions are not added to the menus a second time.
     */
    private boolean initialized = false;

    /**
     * Public toggle. On a toggle, selected calls showHelp on the context and deselected calls
     * hideHelp.
     */
    public final GeneiousAction.ToggleAction helpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Help",
            "Show or hide the help panel").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01)
            .setInMainToolbar(true, 0.99).setToolbarName("Help")) {
        public void actionToggled(ActionEvent e, boolean selected) {
            if (selected) {
                context.showHelp();
            } else {
                context.hideHelp();
            }
        }
    };

    private final GeneiousAction tutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial",
            "Show the tutorial in the help panel").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.02)) {
        // The help toggle is selected before the tutorial is requested, so the toggle shows the
        // help panel as open.
        public void actionPerformed(ActionEvent e) {
            helpAction.setSelected(true);
            context.showTutorial();
        }
    };

    private final GeneiousAction checkForUpdatesAction = new CheckForUpdatesAction();

    private final GeneiousAction aboutAction = new GeneiousAction(new GeneiousActionOptions("About",
            "Version, build and licence of this program").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.99)) {
        public void actionPerformed(ActionEvent e) {
            new AboutFrame(GuiUtilities.getMainFrame()).initialise();
        }
    };

    private final GeneiousAction saveAsAction = new GeneiousAction(new GeneiousActionOptions("Save As...",
            "Save a copy of the selected documents in another folder").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.2)) {
        public void actionPerformed(ActionEvent e) {
            // target may be null here, in which case the message dialog gets no parent component.
            showSaveAs(e, target);
        }
    };

    private final GeneiousAction downloadAction = new GeneiousAction(new GeneiousActionOptions("Download",
            "Download the full selected documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.3)) {
        public void actionPerformed(ActionEvent e) {
            // With no delegate a click does nothing. updateActionStates keeps the item disabled in
            // that case.
            if (downloadDelegate != null) downloadDelegate.actionPerformed(e);
        }
    };

    private final GeneiousAction cancelDownloadAction = new GeneiousAction(new GeneiousActionOptions("Cancel Download",
            "Stop downloading documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.31)) {
        public void actionPerformed(ActionEvent e) {
            if (cancelDownloadDelegate != null) cancelDownloadDelegate.actionPerformed(e);
        }
    };

    private final GeneiousAction exportDocumentsAction = new GeneiousAction(new GeneiousActionOptions("Export Documents...",
            "Export the selected documents to a file in Geneious format").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1)) {
        public void actionPerformed(ActionEvent e) {
            exportSelectedDocuments(target);
        }
    };

    private final GeneiousAction backupAction = new BackupAction();
    private final GeneiousAction restoreBackupAction = new RestoreBackupAction();

    private final GeneiousAction exportPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Export Preferences...",
            "Save all preferences to a file").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.8)) {
        public void actionPerformed(ActionEvent e) {
            // The instance is discarded at once, so whatever the exporter does starts from its
            // constructor. The same holds for the importer below.
            new PreferencesExporter();
        }
    };

    private final GeneiousAction importPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Import Preferences...",
            "Load preferences from a file").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.81)) {
        public void actionPerformed(ActionEvent e) {
            new PreferencesImporter();
        }
    };

    private final GeneiousAction exitAction = new GeneiousAction(new GeneiousActionOptions("Exit",
            "Quit this program").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 1.0)) {
        public void actionPerformed(ActionEvent e) {
            // Exit works only when the main window is an ISeekFrame. With any other frame, or
            // none, it does nothing.
            Component frame = GuiUtilities.getMainFrame();
            if (frame instanceof ISeekFrame) {
                ((ISeekFrame) frame).requestClose();
            }
        }
    };

    private final GeneiousAction selectAllAction = new GeneiousAction(new GeneiousActionOptions("Select All",
            "Select all documents in the table").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.3)) {
        public void actionPerformed(ActionEvent e) {
            // The table is looked up at click time, so the click acts on the current target or
            // focus, not on the table that was current when the action was enabled.
            DocumentTable table = getTargetTable();
            if (table != null) table.selectAll();
        }
    };

    private final GeneiousAction markAsReadAction = new GeneiousAction(new GeneiousActionOptions("Mark as Read",
            "Mark the selected documents as read").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.5)) {
        public void actionPerformed(ActionEvent e) {
            DocumentTable table = getTargetTable();
            if (table != null) table.changeReadStatus(true);
        }
    };

    private final GeneiousAction markAsUnreadAction = new GeneiousAction(new GeneiousActionOptions("Mark as Unread",
            "Mark the selected documents as unread").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.51)) {
        public void actionPerformed(ActionEvent e) {
            DocumentTable table = getTargetTable();
            if (table != null) table.changeReadStatus(false);
        }
    };

    private final GeneiousAction nextUnreadAction = new GeneiousAction(new GeneiousActionOptions("Next Unread Document",
            "Select the next unread document in the table").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.52)) {
        public void actionPerformed(ActionEvent e) {
            DocumentTable table = getTargetTable();
            if (table != null) table.nextUnreadDocument(true);
        }
    };

    // Delete (to Deleted Items) and Shift+Delete (erase) run the action that the focused document
    // table or service tree registers under DeletedItemsManager's action ids.
    private final GeneiousAction deleteAction = new GeneiousAction(new GeneiousActionOptions("Delete",
            "Move the selected documents or folders to Deleted Items").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.4)
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))) {
        public void actionPerformed(ActionEvent e) {
            runFocusedAction(DeletedItemsManager.DELETE_ACTION_ID, e);
        }
    };

    /**
     * Takes its options from DeletedItemsManager.ERASE_ACTION and is listed in the File menu,
     * while Delete is in Edit.
     */
    private final GeneiousAction eraseAction = new GeneiousAction(DeletedItemsManager.ERASE_ACTION) {
        public void actionPerformed(ActionEvent e) {
            runFocusedAction(DeletedItemsManager.ERASE_ACTION_ID, e);
        }
    };

    /**
     * Walks up from the focus owner through its parents and stops at the first JComponent whose
     * ActionMap holds actionId. The search ends there even when that action is disabled, so an
     * outer component's action never runs in place of a disabled inner one. With no focus owner or
     * no match, nothing happens.
     */
    private static void runFocusedAction(String actionId, ActionEvent e) {
        for (Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(); c != null; c = c.getParent()) {
            Action action = c instanceof JComponent ? ((JComponent) c).getActionMap().get(actionId) : null;
            if (action != null) {
                if (action.isEnabled()) action.actionPerformed(e);
                return;
            }
        }
    }

    private final GeneiousAction.ToggleAction searchAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Search",
            "Show or hide the search panel of the selected database").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.1)) {
        // Only forwards the event. The toggle's selected state is set from outside through
        // setSearchShown or setSearchAction to match the panel.
        public void actionToggled(ActionEvent e, boolean selected) {
            if (searchDelegate != null) searchDelegate.actionPerformed(e);
        }
    };

    private final GeneiousAction filterToolbarAction = new GeneiousAction(new GeneiousActionOptions("Filter",
            "Show only the documents containing the text typed here").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.2)) {
        // Moves keyboard focus to the main frame's filter box; it does not filter anything itself.
        public void actionPerformed(ActionEvent e) {
            ((ISeekFrame) GuiUtilities.getMainFrame()).filterBox.requestFocusInWindow();
        }
    };

    /**
     * Adds its own actions to the menus in initializeActions, where its licence state is also
     * refreshed once.
     */
    private final LicenseActions licenseActions = new LicenseActions();

    /**
     * The anonymous actions read context and the delegates only when they fire, which is after
     * this constructor has set them.
     */
    public ApplicationController(MainMenuManager menuManager, MainFrameHelper mainFrameHelper, ControllerContext context) {
        this.menuManager = menuManager;
        this.context = context;
    }

    /** Puts the standard actions into the main window's menus and toolbar. Called once, when the main window is built. */
    public void initializeActions() {
        if (initialized) return;
        initialized = true;
        // Actions go in File, Edit, View (search, filter), Tools, Help order, then the licence
        // actions. Where each one appears comes from its own options.
        for (GeneiousAction action : getFileActions()) menuManager.addAction(action);
        for (GeneiousAction action : getEditActions()) menuManager.addAction(action);
        menuManager.addAction(searchAction);
        menuManager.addAction(filterToolbarAction);
        menuManager.addAction(toolsActionOne);
        menuManager.addAction(toolsActionTwo);
        menuManager.addAction(wrapperPluginsAction);
        for (GeneiousAction action : getHelpActions()) menuManager.addAction(action);
        licenseActions.addActionsTo(menuManager);
        // Licence and enabled states are computed once, after every action is in place. No target
        // is set yet, so the focus owner decides the table.
        licenseActions.updateLicenseState();
        updateActionStates();
    }

    /** @return a new list of the File menu actions */
    public List<GeneiousAction> getFileActions() {
        // Each call builds a new list holding the same action instances.
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(saveAsAction);
        actions.add(downloadAction);
        actions.add(cancelDownloadAction);
        actions.add(exportDocumentsAction);
        actions.add(backupAction);
        actions.add(restoreBackupAction);
        actions.add(eraseAction);
        actions.add(exportPreferencesAction);
        actions.add(importPreferencesAction);
        actions.add(exitAction);
        return actions;
    }

    /** @return a new list of the Edit menu actions */
    public List<GeneiousAction> getEditActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(selectAllAction);
        actions.add(deleteAction);
        actions.add(markAsReadAction);
        actions.add(markAsUnreadAction);
        actions.add(nextUnreadAction);
        return actions;
    }

    /** @return a new list of the Help menu actions */
    public List<GeneiousAction> getHelpActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(helpAction);
        actions.add(tutorialAction);
        actions.add(checkForUpdatesAction);
        actions.add(aboutAction);
        return actions;
    }

    public GeneiousAction getFilterToolbarAction() {
        return filterToolbarAction;
    }

    /** The component the menus act on changed (it has the focus); null when it is not showing. */
    public void updateForTarget(JComponent target) {
        // Stored before updateActionStates so that the refresh sees the new table.
        this.target = target;
        updateActionStates();
    }

    /**
     * Select All needs a table and a non-empty shown list. Save As and Export follow
     * documentsSelected, whichever of setDocuments or setDocumentActionsEnabled last set it.
     * Download and Cancel mirror their delegates, and the mark and search actions are left alone.
     * Example: no target, focus inside a table, three documents shown and none selected gives
     * Select All enabled and Save As disabled.
     */
    public void updateActionStates() {
        DocumentTable table = getTargetTable();
        boolean hasSelection = documentsSelected;
        selectAllAction.setEnabled(table != null && !shownDocuments.isEmpty());
        saveAsAction.setEnabled(hasSelection);
        exportDocumentsAction.setEnabled(hasSelection);
        downloadAction.setEnabled(downloadDelegate != null && downloadDelegate.isEnabled());
        cancelDownloadAction.setEnabled(cancelDownloadDelegate != null && cancelDownloadDelegate.isEnabled());
    }

    /** Shows or hides the search toggle as selected (the search panel is shown). */
    public void setVisible(boolean searchShown) {
        setSearchShown(searchShown);
    }

    public void setSearchShown(boolean shown) {
        searchAction.setSelected(shown);
    }

    /**
     * @param action run when the Search toggle is used, or null when the selected service can't be searched this way
     * @param selected whether the search panel is showing
     */
    public void setSearchAction(Action action, boolean selected) {
        searchDelegate = action;
        // A null action disables the toggle, but the selected state is still applied.
        searchAction.setEnabled(action != null);
        searchAction.setSelected(selected);
    }

    /**
     * Either argument may be null. Each one is checked again when its action fires.
     */
    public void setDownloadActions(Action download, Action cancelDownload) {
        downloadDelegate = download;
        cancelDownloadDelegate = cancelDownload;
        updateActionStates();
    }

    public void setTableColumnActions(List<GeneiousAction> actions) {
        // Null becomes an empty list. Otherwise the list is copied, so later changes to the
        // caller's list are not seen.
        tableColumnActions = actions == null ? Collections.<GeneiousAction>emptyList() : new ArrayList<GeneiousAction>(actions);
    }

    public void setDocuments(List<AnnotatedPluginDocument> shown, List<AnnotatedPluginDocument> selected) {
        // Null lists become empty and the others are copied. Example: five shown and none selected
        // sets documentsSelected false, so Save As and Export turn off.
        shownDocuments = shown == null ? Collections.<AnnotatedPluginDocument>emptyList() : new ArrayList<AnnotatedPluginDocument>(shown);
        selectedDocuments = selected == null ? Collections.<AnnotatedPluginDocument>emptyList() : new ArrayList<AnnotatedPluginDocument>(selected);
        documentsSelected = !selectedDocuments.isEmpty();
        updateActionStates();
    }

    public void setSimilaritySortEnabled(boolean enabled) {
        // Sorting by similarity is offered from the document table's own column actions.
    }

    public void setMarkAsReadEnabled(boolean enabled) {
        markAsReadAction.setEnabled(enabled);
    }

    public void setMarkAsUnreadEnabled(boolean enabled) {
        markAsUnreadAction.setEnabled(enabled);
    }

    /**
     * Replaces the documentsSelected value from setDocuments. Later updateActionStates calls keep
     * this value until setDocuments runs again.
     */
    public void setDocumentActionsEnabled(boolean enabled) {
        documentsSelected = enabled;
        saveAsAction.setEnabled(enabled);
        exportDocumentsAction.setEnabled(enabled);
    }

    /**
     * Can only turn the mark actions off, because it ANDs with their present state. Turning them
     * back on takes setMarkAsReadEnabled or setMarkAsUnreadEnabled.
     */
    public void setSelectionActionsEnabled(boolean enabled) {
        markAsReadAction.setEnabled(markAsReadAction.isEnabled() && enabled);
        markAsUnreadAction.setEnabled(markAsUnreadAction.isEnabled() && enabled);
    }

    /**
     * Asks for a folder and saves copies of the selected documents there.
     * @return true if copies were saved
     */
    public boolean showSaveAs(ActionEvent e, JComponent parent) {
        List<AnnotatedPluginDocument> documents = currentSelection();
        if (documents.isEmpty()) {
            // When the target table has no selection, the main frame's selection is used. Example:
            // no table focused and two documents selected in the main frame means both are copied.
            AnnotatedPluginDocument[] fromMainFrame = MainFrameCallbacks.getSelectedDocumentsInMainFrame();
            documents = new ArrayList<AnnotatedPluginDocument>();
            Collections.addAll(documents, fromMainFrame);
        }
        if (documents.isEmpty()) {
            Dialogs.showMessageDialog("Select the documents to save first.", "Save As", parent, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        // A null destination ends the method without saving anything.
        WritableDatabaseService destination = DocumentSaver.chooseDestination(new AtomicBoolean(false), null, null);
        if (destination == null) {
            return false;
        }
        // Copies are added one at a time. A DatabaseServiceException stops the loop, so documents
        // before the failing one stay copied and the method still returns false.
        try {
            for (AnnotatedPluginDocument document : documents) {
                destination.addDocumentCopy(document, ProgressListener.EMPTY);
            }
            return true;
        } catch (DatabaseServiceException ex) {
            ErrorLogger.showError(ex, true, "Save As Failed", Dialogs.DialogIcon.WARNING);
            return false;
        }
    }

    /** Asks for a file and writes the selected documents to it in the native format, off the event thread. */
    void exportSelectedDocuments(JComponent parent) {
        List<AnnotatedPluginDocument> selection = currentSelection();
        // Same fallback to the main frame's selection as showSaveAs, but collected into an array.
        final AnnotatedPluginDocument[] documents = selection.isEmpty() ? MainFrameCallbacks.getSelectedDocumentsInMainFrame()
                : selection.toArray(new AnnotatedPluginDocument[0]);
        if (documents.length == 0) {
            Dialogs.showMessageDialog("Select the documents to export first.", "Export Documents", parent, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        // The suggested name is the document's own name when there is one document, otherwise a
        // fixed name.
        final File file = DocumentExportSupport.chooseSaveFile("Export", "Export Documents",
                documents.length == 1 ? documents[0].getName() : "Exported Documents", ".geneious", "Geneious (*.geneious)");
        if (file == null) {
            return;
        }
        final GeneiousFileExporter exporter = new GeneiousFileExporter();
        final Options options = exporter.getOptions(documents);
        // null options mean no dialog is shown. Cancelling the dialog stops before any thread
        // starts.
        if (options != null && !Dialogs.showOptionsDialog(options, "Export Documents", true)) {
            return;
        }
        // Writing runs on a new named thread so the event thread stays free. setComplete sits in
        // finally, so progress is marked complete even when export fails. Only IOException is
        // reported here.
        new Thread("Export Documents") {
            public void run() {
                ProgressFrame progress = new ProgressFrame("Export Documents", "Exporting " + documents.length + " documents");
                try {
                    exporter.export(file, documents, progress, options);
                } catch (IOException ex) {
                    ErrorLogger.reportError(ex, true, "Failed to Export Documents", Dialogs.DialogIcon.WARNING);
                } finally {
                    progress.setComplete();
                }
            }
        }.start();
    }

    /** The documents selected now in the target document table (empty when there is none). */
    private List<AnnotatedPluginDocument> currentSelection() {
        DocumentTable table = getTargetTable();
        // A table that returns a null selection is treated as having an empty one.
        List<AnnotatedPluginDocument> selection = table == null ? null : table.getSelectedDocuments();
        return selection == null ? Collections.<AnnotatedPluginDocument>emptyList() : selection;
    }

    /**
     * Uses target, or the focus owner when target is null, and accepts that component or its
     * nearest DocumentTable ancestor. A non-null target outside any table yields null without
     * looking at focus. Example: focus on a component nested inside a DocumentTable returns that
     * table.
     */
    private DocumentTable getTargetTable() {
        Component component = target;
        if (component == null) {
            component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        }
        if (component instanceof DocumentTable) {
            return (DocumentTable) component;
        }
        if (component != null) {
            Component ancestor = SwingUtilities.getAncestorOfClass(DocumentTable.class, component);
            if (ancestor != null) return (DocumentTable) ancestor;
        }
        return null;
    }
}
