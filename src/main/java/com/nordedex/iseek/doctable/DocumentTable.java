/*
 * Shows a folder's documents as a Swing table whose rows are a filtered, sorted snapshot of a
 * DocumentList, and connects that table to clipboard, delete and trash, read-status, colour,
 * column-template and cell-editing actions. Changes to the list, the filter text, the sort column
 * or the visible columns lead to startCopyFilterAndSortSoon. A single worker thread then copies
 * the list under its read locks, filters and sorts the copy, builds a new DocumentTableModel and
 * parks it in the pending fields, and createNewModel swaps it in on the event dispatch thread
 * while saving and restoring the selection and column layout. Selection events are coalesced
 * through CallSoon into selectionChanged, which refreshes the menu actions and fires
 * selectionListeners, while selections requested before their rows exist wait as URN strings in
 * pendingSelectedDocuments. Column order, widths, sort and lock state are kept in java.util.prefs
 * nodes chosen by the lock state and the default sorting field.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.FieldChooserPanel;
import com.nordedex.components.NumericDocuments;
import com.nordedex.components.FlexNetQueueingLicense;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentExporter;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.DocumentsChangedEvent;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.DocumentList2;
import com.nordedex.core.documents.DocumentListTransferable;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.PropertyProvider;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.privateapi.LocalClipboard;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.DocumentWindows;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SaveChangesPrompt;
import com.nordedex.iseek.gui.NoLongerViewedReason;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.TableColumnPreferences;
import com.nordedex.iseek.plugin.DocumentViewerFactories;
import com.nordedex.iseek.standard.preferences.IseekPreferences;
import com.nordedex.utilities.ActionUiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.components.DateChooser;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.OperationTracker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom.Verifier;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;
import unnamed.BackgroundTask;
import unnamed.StringComparison;
import unnamed.TaskExecutor;

public class DocumentTable extends GTable implements DocumentImporter, DocumentExporter {
    /**
     * Names of the table UI's built-in keyboard actions that move or change the row selection. The
     * constructor wraps each one with addUnsavedChangesCheckToAction, so a keyboard selection
     * change first lets the viewers panel keep or drop unsaved edits; names that are not in the
     * action map are skipped.
     */
    private static final String[] ACTIONS_THAT_CHANGE_SELECTION = new String[]{
            "selectNextRow", "selectPreviousRow", "selectAll", "clearSelection",
            "scrollUpExtendSelection", "selectLastRowExtendSelection", "selectPreviousRowCell",
            "selectNextRowCell", "scrollDownChangeSelection", "selectNextRowChangeLead", "selectFirstRow",
            "selectNextRowExtendSelection", "moveSelectionTo", "selectLastRow", "scrollUpChangeSelection",
            "selectFirstRowExtendSelection", "extendTo", "addToSelection", "selectPreviousRowChangeLead",
            "selectPreviousRowExtendSelection"
    };
    /**
     * Key that starts editing the last clicked column: Enter on Mac, F2 elsewhere. On other
     * platforms Enter is bound to openInNewWindow instead, and the popup's Edit item shows this
     * key as its accelerator.
     */
    static final int EDIT_TABLE_VALUE_KEYCODE = SystemUtilities.isMac() ? KeyEvent.VK_ENTER : KeyEvent.VK_F2;
    final MainMenuManager menuHelper;
    private final SimpleListener clipboardListener;
    /**
     * Decides whether cut, delete, erase and restore are enabled for a selection and whether Set
     * Document Color appears in the popup; it is also handed to each new DocumentTableModel and to
     * the mouse adapter.
     */
    final boolean editable;
    /**
     * Set through setViewersPanel. Selection changes, deletes, document removal and the keyboard
     * wrappers call it without a null check, so it has to be set before the table is used.
     */
    SplittableViewersPanel viewersPanel;

    private final MainFrameHelper mainFrameHelper;
    private final DocumentTablePanel documentTablePanel;
    /**
     * Identifies the folder this table shows: it keys the column-lock preference and the
     * per-folder column node, is matched by prefix against the trash service id, and is returned
     * by getUniqueIdentifier.
     */
    private final String uniqueId;
    private final DocumentTableMouseAdapter mouseAdapter;
    /**
     * Holds the header's current sort column and direction; its callback stores the choice in the
     * column preferences and re-sorts.
     */
    private final FlexNetQueueingLicense tableSortingManager;
    /**
     * Rows currently shown, in display order, so row i is getDocument(i). It is null until the
     * first model is built and is replaced as a whole, on the event dispatch thread, only in
     * createNewModel.
     */
    private List<AnnotatedPluginDocument> viewedDocuments;
    /**
     * Backing list; the worker thread reads this field once per pass, so switching lists during a
     * pass does not mix documents from both.
     */
    private DocumentList documentList = null;

    private TableColumnModelListener columnListener;

    private ListSelectionModel mySelectionModel;
    /**
     * Selection snapshot written by saveSelectedDocuments and reapplied by
     * restoreSelectedDocuments around model swaps, cell value writes and header presses.
     */
    private List<AnnotatedPluginDocument> savedDocuments;
    private DocumentTableModel tableModel;
    private boolean smallRows = false;
    /**
     * Lower-case filter text; an empty string means every document matches in matchesFilter.
     */
    private String currentFilter = "";

    /**
     * Comes from the document list. When columns are not locked, getColumnPreferences uses its
     * code to pick a preferences node whose default sort is seeded from this field.
     */
    private DocumentField defaultSortingField;
    /**
     * Set while a header drag has scrolled the table sideways, and cleared on the next mouse
     * release over the header.
     */
    boolean headerDragScrolling = false;
    /**
     * Extra columns for the search results, passed to every DocumentTableModel built in
     * copyAndFilterAndSort.
     */
    private List<DocumentField> searchResultFields = Collections.emptyList();
    /**
     * deleteSelectedDocuments refuses to delete if any selected document is in this list;
     * setDocumentsBeingDownloaded replaces its contents.
     */
    private final List<AnnotatedPluginDocument> documentsBeingDownloaded = new ArrayList<AnnotatedPluginDocument>();
    /**
     * True only while restoreSelectedDocuments runs; changeSelection and setSelectedDocumentsByUrn
     * skip the unsaved-changes prompt while it is set, so restoring a selection after a rebuild
     * does not ask the user anything.
     */
    private boolean restoringSelectedDocuments = false;

    public DocumentTable(final MainMenuManager menuHelper, final boolean editable,
                         final MainFrameHelper mainFrameHelper, DocumentTablePanel documentTablePanel,
                         String uniqueId, PartiallyWritableDatabaseService partiallyWritableService) {
        super();

        DebugLog.debug("Create documentTable " + uniqueId);

        this.menuHelper = menuHelper;
        this.editable = editable;
        this.mainFrameHelper = mainFrameHelper;
        this.documentTablePanel = documentTablePanel;
        this.uniqueId = uniqueId;
        this.partiallyWritableService = partiallyWritableService;
        // Listener goes on the table's initial selection model; createNewModel later moves it to
        // each fresh DefaultListSelectionModel it installs.
        this.selectionModel.addListSelectionListener(listSelectionListener);

        final DocumentTransferHandler handler = new DocumentTransferHandler();
        setTransferHandler(handler);
        // Swing's setTransferHandler installs a drop target on the component; clearing it means
        // drops are not accepted through that target, while cut, copy and paste still reach the
        // handler through the action map.
        setDropTarget(null);

        // Instance field initializers have already run before the constructor body, so
        // pasteAction, deleteAction and the other action fields exist here. Both paste variants
        // must be created before checkMenuActions, which passes them to LocalClipboard.
        this.pasteWithoutAnnotationsAction = new PasteAction.PasteWithoutAnnotationsAction(handler, this, pasteAction);
        this.pasteReverseComplementAction = new PasteAction.PasteReverseComplementAction(handler, this);

        // No model exists yet, so getSelectedRows returns an empty array and every
        // selection-dependent action is disabled.
        checkMenuActions(); // enable or disable the menu actions for pasting, etc

        clipboardListener = new SimpleListener() {
            public void objectChanged() {
                // The clipboard may notify from any thread, and checkMenuActions reads the
                // selection, which has to happen on the event dispatch thread.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        checkMenuActions();
                    }
                });
            }
        };
        LocalClipboard.addClipboardListener(clipboardListener); // keeps the paste actions up to date with the clipboard

        // Removes every mouse and motion listener registered so far, including those the table UI
        // installs for click and drag selection, so that DocumentTableMouseAdapter, added further
        // down, handles mouse input for rows.
        MouseListener[] mouseListeners = this.getMouseListeners();
        for (MouseListener l : mouseListeners) {
            this.removeMouseListener(l);
        }

        MouseMotionListener[] motionListeners = this.getMouseMotionListeners();
        for (MouseMotionListener m : motionListeners) {
            this.removeMouseMotionListener(m);
        }

        // Must come after the removal loops, because registering with the ToolTipManager adds
        // mouse listeners that the loops would otherwise strip.
        ToolTipManager.sharedInstance().registerComponent(this);
        InputMap inputMap = this.getInputMap(WHEN_FOCUSED);
        // Bindings are removed from the parent map because that is where the look-and-feel UI
        // installs its defaults; the table's own map is left alone. Shift+Delete and the
        // Ctrl+arrow bindings stop doing anything in this table.
        InputMap ancestorInputMap = this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();
        if (ancestorInputMap != null) {
            ancestorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK));
            ancestorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK));
            ancestorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK));
            ancestorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, KeyEvent.CTRL_MASK));
            ancestorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, KeyEvent.CTRL_MASK));
        }
        ActionMap actionMap = this.getActionMap();
        // Delete, erase and restore start disabled; checkMenuActions enables them once rows are
        // selected in a folder that allows it.
        deleteAction.setEnabled(false);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("delete", deleteAction);
        deletePermanentlyAction.setEnabled(false);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        restoreFromDeletedItems.setEnabled(false);
        // Reads the viewers panel and the selection when the action runs, not when it is created.
        actionMap.put("openInNewWindow", new GeneiousAction("Open Document(s) in new window") {
            public void actionPerformed(ActionEvent e) {
                openDocumentsInNewWindow(getViewersPanel().getSaveAction(), getSelectedDocuments(), menuHelper, viewersPanel);
            }
        });

        // The trash is recognised by the folder id starting with the trash service id; a null id
        // means no table is treated as the trash. The restore action is bound only there.
        String deletedFolderName = DeletedItemsManager.getTrashServiceId();
        isDeletedItemsFolder = deletedFolderName != null && uniqueId.startsWith(deletedFolderName);
        if (isDeletedItemsFolder) {
            actionMap.put("restoreFromDeletedItems", restoreFromDeletedItems);
        }

        this.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // With no modifiers, the edit key edits the column remembered by mouseClickedAt in
                // the selected row. The bounds check is needed because a model rebuild can shrink
                // the column count after the click; -1 means no column was clicked yet.
                if (e.getKeyCode() == EDIT_TABLE_VALUE_KEYCODE && e.getModifiersEx() == 0) {
                    int row = getSelectedRow();
                    if (columnToEditWhenF2Pressed >= 0 && columnToEditWhenF2Pressed < getColumnCount() && isCellEditable(row, columnToEditWhenF2Pressed)) {
                        editCellAt(row, columnToEditWhenF2Pressed);
                        e.consume();
                        return;
                    }
                }
                // Codes from VK_COMMA (44) to VK_DIVIDE (111) cover punctuation, digits, letters
                // and the numeric keypad. Typed plainly or with Shift alone, the key moves focus
                // to the document filter and passes the typed character along; pressing A with no
                // modifier sends 'a'.
                if (e.getKeyCode() >= KeyEvent.VK_COMMA &&
                        e.getKeyCode() <= KeyEvent.VK_DIVIDE &&
                        (e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK || e.getModifiersEx() == 0)) {
                    mainFrameHelper.focusDocumentFilter(e.getKeyChar());
                    e.consume();
                }
            }
        });

        // Rows may be selected in several intervals; column selection is turned off, and on
        // non-Mac systems the column selection model is limited to one column.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (!SystemUtilities.isMac()) {
            getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        setColumnSelectionAllowed(false);
        setAutoscrolls(false);
        setIntercellSpacing(new Dimension(0, 0));
        // Falls back to a plain header renderer if painting the header fails
        setTableHeader(new JTableHeader(columnModel) {
            // Set once painting the header throws a NullPointerException and never cleared, so
            // this header keeps the plain renderer for the rest of its life.
            private boolean headerCellRendererBroke = false;

            // Returns the dragged column only while it is still one of the column model's columns;
            // after a model rebuild mid-drag the header gets null instead of a removed column.
            @Override
            public TableColumn getDraggedColumn() {
                TableColumn draggedColumn = super.getDraggedColumn();
                boolean draggedColumnIsVisible = false;
                TableColumnModel columnModel = table.getColumnModel();
                for (int j = 0; j < columnModel.getColumnCount(); j++) {
                    if (columnModel.getColumn(j) == draggedColumn) {
                        draggedColumnIsVisible = true;
                    }
                }
                return draggedColumnIsVisible ? draggedColumn : null;
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                java.awt.Point p = e.getPoint();
                // A position right of the last column gives -1 and an empty tooltip; otherwise the
                // view index is mapped to the model index before asking the model for the column
                // hint.
                int index = columnModel.getColumnIndexAtX(p.x);
                if (index < 0) return "";
                int realIndex = columnModel.getColumn(index).getModelIndex();
                return tableModel.getColumnHint(realIndex);
            }

            @Override
            public TableCellRenderer getDefaultRenderer() {
                if (headerCellRendererBroke) {
                    return new DefaultTableCellRenderer();
                }
                else {
                    return super.getDefaultRenderer();
                }
            }

            @Override
            protected void paintComponent(Graphics g) {
                try {
                    super.paintComponent(g);
                }
                catch (NullPointerException ex) {
                    headerCellRendererBroke = true;
                    repaint();
                }
            }
        });
        JTableHeader tableHeader = getTableHeader();

        // The callback stores the sort column's name, index and direction, then re-sorts.
        // copyAndFilterAndSort looks the column up by name.
        tableSortingManager = new FlexNetQueueingLicense(this, new Runnable() {
            public void run() {
                TableColumnPreferences.setSortColumnName(getColumnPreferences(), TABLE_PREFS_NAME,
                        tableModel.getColumnName(tableSortingManager.getSortingColumn()));
                TableColumnPreferences.setSortColumn(getColumnPreferences(), TABLE_PREFS_NAME, tableSortingManager.getSortingColumn());
                TableColumnPreferences.setSortColumnReversed(getColumnPreferences(), TABLE_PREFS_NAME, tableSortingManager.isSortingColumnReverse());
                startCopyFilterAndSortSoon();
            }
        }, false);
        // Until the first rebuild the header marks column 0; createNewModel later sets the column
        // resolved from the saved sort name.
        tableSortingManager.setSortingColumn(0);
        tableHeader.setReorderingAllowed(true);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setBackground(Color.WHITE);
        CellRenderers.installRenderers(this);
        // Row height depends on the font metrics and the small-rows preference, so it is set once
        // the renderers are installed.
        setSmallRows(IseekPreferences.isSmallRows());

        tableHeader.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Popup triggers are checked on both press and release because platforms differ on
                // which event carries the trigger. A plain press snapshots the selection before a
                // click that may re-sort.
                if (e.isPopupTrigger()) {
                    doHeaderPopup(getTableHeader(), e.getX(), e.getY());
                } else {
                    saveSelectedDocuments();
                }
            }

            public void mouseReleased(MouseEvent e) {
                headerDragScrolling = false;
                if (e.isPopupTrigger()) doHeaderPopup(getTableHeader(), e.getX(), e.getY());
            }
        });
        tableHeader.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // scroll the table sideways while a column is dragged near the edge of the visible area
                Rectangle visible = getVisibleRect();
                // Width in pixels of the band at each side of the visible area that starts
                // sideways scrolling during a column drag.
                int edge = 12;
                int x = e.getX();
                // Scrolls a one-pixel-wide strip at the pointer's x into view, which moves the
                // viewport only when the pointer is within the 12-pixel band or outside the
                // visible area.
                if (x < visible.x + edge || x > visible.x + visible.width - edge) {
                    headerDragScrolling = true;
                    scrollRectToVisible(new Rectangle(x, visible.y, 1, visible.height));
                }
            }
        });
        // Typing on a cell does not start an edit; printable keys go to the document filter
        // instead, and editing starts through the edit key or the popup.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        // Added after the default listeners were removed, so this adapter receives the table's
        // mouse events for row selection and clicks.
        this.mouseAdapter = new DocumentTableMouseAdapter(this, menuHelper, editable);
        this.addMouseListener(mouseAdapter);
        this.addMouseMotionListener(mouseAdapter);

        pasteAction.setEnabled(false);

        // Tab and Shift+Tab move focus to the next or previous component of the focus cycle
        // instead of moving between cells, as JTable does by default.
        actionMap.put("tabAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocus();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction");
        actionMap.put("shiftTabAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager cfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                cfm.getCurrentFocusCycleRoot().transferFocusBackward();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "shiftTabAction");
        // Escape maps to clearSelection, which is one of the wrapped actions below, so it also
        // checks for unsaved changes.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSelection");

        if (!SystemUtilities.isMac()) {
            // On non-Mac systems Enter opens the selection in a document window; on Mac Enter is
            // the edit key.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openInNewWindow");
        }

        // These names are the ones the default input map binds the cut, copy and paste keystrokes
        // to, so the keystrokes reach the table's own actions.
        getActionMap().put("copy-to-clipboard", copyAction);
        getActionMap().put("cut-to-clipboard", cutAction);
        getActionMap().put("paste-from-clipboard", pasteAction);
        getActionMap().put("paste-without-annotations", pasteWithoutAnnotationsAction);
        getActionMap().put("paste-reverse-complement", pasteReverseComplementAction);

        // Runs after the table UI's default actions are installed, so the named actions can be
        // found and wrapped.
        for (String action : ACTIONS_THAT_CHANGE_SELECTION) {
            addUnsavedChangesCheckToAction(action);
        }

        // The lock toggle starts from the stored preference for this folder.
        columnLockAction.setSelected(isColumnLocked());

        // Repaints on focus changes so cell rendering that depends on focus is redrawn.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    /**
     * Replaces a named action with a wrapper that runs the original only when the viewers panel
     * has no unsaved changes or its clear() succeeds; a false clear() (the user chose to stay)
     * drops the keystroke. Wrapping the same name twice would stack two checks.
     */
    private void addUnsavedChangesCheckToAction(String actionName) {
        final Action originalAction = getActionMap().get(actionName);
        if(originalAction == null) {
            return;
        }

        getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (viewersPanel.hasUnsavedChanges()) {
                    if (!viewersPanel.clear()) {
                        return;
                    }
                }
                originalAction.actionPerformed(e);
            }
        });
    }


    /**
     * View column index of the last mouse click, used by the edit key; -1 until a click lands on a
     * column.
     */
    private int columnToEditWhenF2Pressed = -1;

    /**
     * columnAtPoint gives -1 when the point is outside every column, which the key handler treats
     * as nothing to edit.
     */
    public void mouseClickedAt(Point p) {
        columnToEditWhenF2Pressed = columnAtPoint(p);
    }

    // Moves the selection anchor and lead to the selected row closest to the given row
    public void setSelectionAnchorToNearestTo(int row) {
        // If the given row is already selected nothing changes. Ties keep the earlier row because
        // only a strictly smaller distance replaces the best: with rows 2, 5 and 9 selected and
        // row 7, distances are 5, 2 and 2, so row 5 becomes anchor and lead.
        if (isRowSelected(row)) return;
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 0) return;

        int closestRow = selectedRows[0];
        int closestDistance = Integer.MAX_VALUE;
        for (int selected : selectedRows) {
            if (Math.abs(selected - row) < closestDistance) {
                closestRow = selected;
                closestDistance = Math.abs(selected - row);
            }
        }
        getSelectionModel().setAnchorSelectionIndex(closestRow);
        getSelectionModel().setLeadSelectionIndex(closestRow);
    }

    /**
     * Fired from selectionChanged only when the set of selected document URNs actually differs
     * from the previous one.
     */
    public final SimpleListenerManager selectionListeners = new SimpleListenerManager();
    /**
     * URN set comparison base for selectionChanged; null before the first selection change.
     */
    private List<AnnotatedPluginDocument> previouslySelectedDocuments = null;
    /**
     * True while a selectionChanged call is queued, so a burst of selection events produces a
     * single call.
     */
    boolean pendingSelectionChanged;

    /**
     * Every event, adjusting or not, is forwarded at once to listSelectionListeners. Only final
     * events schedule selectionChanged, and the flag is reset inside the queued runnable, so
     * events arriving after it runs schedule again.
     */
    private final ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            for (ListSelectionListener listener : listSelectionListeners) {
                listener.valueChanged(e);
            }
            if (e.getValueIsAdjusting() || pendingSelectionChanged) {
                return;
            }
            pendingSelectionChanged = true;
            CallSoon.add(new Runnable() {
                public void run() {
                    pendingSelectionChanged = false;
                    selectionChanged();
                }
            });
        }
    };

    /**
     * A null list gives an empty set, so null and empty selections compare as equal.
     */
    private static Set<URN> getUrns(List<AnnotatedPluginDocument> documents) {
        Set<URN> urns = new HashSet<URN>();
        if (documents != null) {
            for (AnnotatedPluginDocument document : documents) {
                urns.add(document.getURN());
            }
        }
        return urns;
    }

    /**
     * Compares as URN sets, so order and repeats are ignored: [A, B] and [B, A] count as the same
     * selection.
     */
    private static boolean sameDocuments(List<AnnotatedPluginDocument> list1, List<AnnotatedPluginDocument> list2) {
        Set<URN> list1Urns = getUrns(list1);
        Set<URN> list2Urns = getUrns(list2);
        return list1Urns.equals(list2Urns);
    }

    // needs to be executed on the event dispatch thread
    final void selectionChanged() {
        // Called from the queued runnable in listSelectionListener.
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments();

        // Nothing is refreshed or fired when the selected documents are the same set as last time,
        // even if the row indices moved after a re-sort.
        if (sameDocuments(selectedDocuments, previouslySelectedDocuments)) {
            return;
        }

        checkMenuActions();
        // Scrolls the lead row into view only when the selection is non-empty and did not shrink,
        // so deselecting rows does not jump the view; the horizontal part of the rectangle is
        // replaced with the visible one to keep the current sideways scroll.
        if (selectedDocuments.size() > 0 && (previouslySelectedDocuments == null || selectedDocuments.size() >= previouslySelectedDocuments.size())) {
            Rectangle rect = getCellRect(selectionModel.getLeadSelectionIndex(), getColumnCount() - 1, true);
            rect.x = getVisibleRect().x;
            rect.width = getVisibleRect().width;
            scrollRectToVisible(rect);
        }
        previouslySelectedDocuments = selectedDocuments;
        selectionListeners.fire();
    }

    // needs to be executed on the event dispatch thread
    final void checkMenuActions() {
        // Names switch to plural for two or more documents. Delete, erase and restore are enabled
        // for editable folders (restore only in the trash), delete and erase alone when a
        // partially writable service approves these documents, and nothing otherwise.
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments();
        final int numSelected = selectedDocuments.size();
        if (numSelected > 1) {
            deleteAction.setName("Delete Documents");
            deletePermanentlyAction.setName("Erase Documents Permanently...");
        } else {
            deleteAction.setName("Delete Document");
            deletePermanentlyAction.setName("Erase Document Permanently...");
        }

        if (numSelected > 0) {
            copyAction.setEnabled(true);
            if (editable) {
                cutAction.setEnabled(true);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(isDeletedItemsFolder);
            } else if (partiallyWritableService != null && partiallyWritableService.canDeleteDocuments(new ArrayList<AnnotatedPluginDocument>(selectedDocuments))) {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(false);
            } else {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(false);
                deletePermanentlyAction.setEnabled(false);
                restoreFromDeletedItems.setEnabled(false);
            }
        } else {
            copyAction.setEnabled(false);
            cutAction.setEnabled(false);
            deleteAction.setEnabled(false);
            deletePermanentlyAction.setEnabled(false);
        }

        // Paste variants follow the clipboard on every check; the plain pasteAction is enabled in
        // setDocumentImporter instead.
        LocalClipboard.updatePasteActions(pasteWithoutAnnotationsAction, pasteReverseComplementAction);
    }

    /**
     * Drops selected indices at or past the model's row count, counting first and then filling an
     * array of exactly that size: with three rows and rows 1 and 4 reported, it returns only 1.
     * getSelectedDocuments relies on this so getDocument is not asked for a row that does not
     * exist.
     */
    @Override
    public int[] getSelectedRows() {
        EdtUtilities.assertEventDispatchThread();
        int[] selectedRows = super.getSelectedRows();
        int goodRows = 0;
        int modelSize = getModel().getRowCount();
        for (int row : selectedRows) {
            if (row >= modelSize) {
                DebugLog.warning("JTable says row " + row + " is selected, but table size is only " + modelSize + "). Correcting JTable's (or glazed lists) bug");
            } else {
                goodRows++;
            }
        }
        int[] goodRowsArray = new int[goodRows];
        int currentNum = 0;
        for (int row : selectedRows) {
            if (row < modelSize) {
                goodRowsArray[currentNum++] = row;
            }
        }
        return goodRowsArray;
    }

    /**
     * Builds and shows the popup later on the event dispatch thread, reading the selection at that
     * time. A point outside the table's bounds is ignored when the popup is for the table itself,
     * and a popup on another component clears the selection first.
     */
    public void doPopup(final JComponent component, final int x, final int y) {
        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!contains(x, y) && component == DocumentTable.this)
                    return;
                if (!component.isShowing())
                    return;
                if (component != DocumentTable.this)
                    clearSelection();
                final Point p = new Point(x, y);
                final int row = rowAtPoint(p);
                final int col = columnAtPoint(p);
                boolean isSomethingSelected = getSelectedRowCount() > 0;
                JPopupMenu popupMenu = new GPopupMenu();
                List<GeneiousAction> visibleActions = new ArrayList<GeneiousAction>();
                List<GeneiousAction> subMenus = new ArrayList<GeneiousAction>();
                // Semi-disabled actions are left out; submenus are kept apart so they are added
                // after the plain actions.
                for (GeneiousAction action : menuHelper.getTablePopupActions())
                    if (!(action instanceof NordedexAction) || !((NordedexAction) action).isSemiDisabled())
                        if (action instanceof GeneiousAction.SubMenu)
                            subMenus.add(action);
                        else
                            visibleActions.add(action);

                addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(visibleActions), popupMenu);
                boolean allDisabled = true;
                for (GeneiousAction action : visibleActions) {
                    if (action.isEnabled()) {
                        allDisabled = false;
                        break;
                    }
                }

                // A separator follows the plain actions only when at least one of them is enabled,
                // since disabled ones may not have been added.
                if (!allDisabled)
                    popupMenu.addSeparator();
                addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(subMenus), popupMenu);
                if (popupMenu.getComponentCount() > 0)
                    popupMenu.addSeparator();
                boolean needsSeparator = false;
                // Copy of one column is offered for a cell with a value that is not the icon
                // column; it copies that column for every selected row.
                if (row >= 0 && col >= 0 && getColumnClass(col) != DocumentIcon.class && getValueAt(row, col) != null) {
                    JMenuItem item = new JMenuItem(new AbstractAction("Copy " + getColumnName(col)) {
                        public void actionPerformed(ActionEvent e) {
                            copyCellContents(p);
                        }
                    });
                    item.setEnabled(isSomethingSelected);
                    popupMenu.add(item);
                    needsSeparator = true;
                }
                if (row >= 0 && col >= 0 && isCellEditable(row, col)) {
                    JMenuItem editItem = new JMenuItem(new AbstractAction("Edit " + getColumnName(col)) {
                        public void actionPerformed(ActionEvent e) {
                            editCellAt(row, col);
                        }
                    });
                    editItem.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
                    editItem.setEnabled(isSomethingSelected);
                    popupMenu.add(editItem);
                    needsSeparator = true;
                }
                // Colour is offered only in editable folders, on a real cell.
                if (row >= 0 && col >= 0 && editable) {
                    JMenuItem customColorItem = new JMenuItem(new AbstractAction("Set Document Color...") {
                        public void actionPerformed(ActionEvent e) {
                            changeColorOfDocuments();
                        }
                    });
                    customColorItem.setIcon(IconUtilities.getIcons("colorPalette_16.png").getIcon16());
                    customColorItem.setEnabled(isSomethingSelected);
                    popupMenu.add(customColorItem);
                    needsSeparator = true;
                }
                if (needsSeparator)
                    popupMenu.addSeparator();
                JMenuItem item = new JMenuItem(cutAction);
                popupMenu.add(item);
                item.setEnabled(isSomethingSelected && cutAction.isEnabled());
                JMenuItem copyItem = new JMenuItem(copyAction);
                popupMenu.add(copyItem);
                copyItem.setEnabled(isSomethingSelected);
                // Copy Document for exactly one selected row, Copy Documents otherwise.
                copyItem.setText("Copy Document" + (getSelectedRows().length != 1 ? "s" : ""));
                popupMenu.add(new JMenuItem(pasteAction));
                popupMenu.add(new JMenuItem(pasteWithoutAnnotationsAction));
                popupMenu.add(new JMenuItem(pasteReverseComplementAction));
                item = new JMenuItem(deleteAction);
                popupMenu.add(item);
                item.setEnabled(isSomethingSelected && deleteAction.isEnabled());
                if (isDeletedItemsFolder) {
                    item = new JMenuItem(restoreFromDeletedItems);
                    popupMenu.add(item);
                    item.setEnabled(isSomethingSelected && restoreFromDeletedItems.isEnabled());
                }
                JMenuItem selectAllItem = new JMenuItem("Select All");
                selectAllItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        selectAll();
                    }
                });
                popupMenu.add(selectAllItem);
                JMenuItem unreadItem = new JMenuItem(unreadAction);
                popupMenu.add(unreadItem);
                unreadItem.setEnabled(isSomethingSelected);
                // isReadStatusInSelection(true) is true when some selected document is already
                // read, so Mark Unread shows only if there is something to mark; Mark Read shows
                // only when some selected document is unread.
                unreadItem.setVisible(isReadStatusInSelection(true));
                JMenuItem readItem = new JMenuItem(readAction);
                popupMenu.add(readItem);
                readItem.setEnabled(isSomethingSelected);
                readItem.setVisible(isReadStatusInSelection(false));
                // On Mac the menu is offset by 2 pixels right and 5 up from the click point.
                if (SystemUtilities.isMac())
                    popupMenu.show(component, x + 2, y - 5);
                else
                    popupMenu.show(component, x, y);
            }
        });
    }

    /**
     * Column comes from the point, rows from the selection; values are joined with newlines and no
     * trailing one, and null becomes empty: three rows holding a, null and c give "a\n\nc".
     */
    final void copyCellContents(final Point point) {
        final StringBuilder values = new StringBuilder();
        int num = 0;
        for (int index : getSelectedRows()) {
            Object value = getValueAt(index, columnAtPoint(point));
            if (value == null) value = "";
            values.append(value);
            if (num < getSelectedRowCount() - 1) {
                values.append("\n");
            }
            num++;
        }
        EdtUtilities.copyToClipboard(new StringSelection(values.toString()), 0L, "");
    }

    /**
     * True when any selected document's unread flag differs from the argument; an empty selection
     * gives false.
     */
    final boolean isReadStatusInSelection(boolean read) {
        for (AnnotatedPluginDocument selectedDocument : getSelectedDocuments()) {
            if (selectedDocument.isUnread() != read) return true;
        }
        return false;
    }

    /**
     * Disabled actions are still shown when their class name contains one of the two wrapper names
     * checked, and only actions marked for popups are added. Accelerators are removed from plain
     * menu items so the popup does not list shortcuts; submenus are left as they are.
     */
    final void addPopupActions(Collection<GeneiousAction> actions, JPopupMenu menu) {
        for (GeneiousAction action : actions) {
            if ((action.isEnabled() || action.getClass().getName().contains("StandardGeneiousActionWrapper") || action.getClass().getName().contains("ToggleActionWrapper")) && action.isInPopupMenu()) {
                JComponent component = action.asMenuItem();
                if (component instanceof JMenuItem && !(component instanceof JMenu)) {
                    ((JMenuItem) component).setAccelerator(null);
                }
                menu.add(component);
            }
        }
    }

    /**
     * Always erases without the trash, after confirmation.
     */
    private final GeneiousAction deletePermanentlyAction = new GeneiousAction("Erase Document Permanently") {
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(true);
        }
    };

    /**
     * Moves to the trash or erases, depending on what deleteSelectedDocuments decides for the
     * selection.
     */
    final GeneiousAction deleteAction = new GeneiousAction("Delete Document") {
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(false);
        }
    };

    /**
     * Set once in the constructor from the trash service id prefix.
     */
    final boolean isDeletedItemsFolder;
    /**
     * Restores the selected documents through DeletedItemsManager; enabled by checkMenuActions
     * only in an editable trash folder.
     */
    final GeneiousAction restoreFromDeletedItems = new GeneiousAction(DeletedItemsManager.RESTORE_MENU_LABEL) {
        public void actionPerformed(ActionEvent e) {
            DeletedItemsManager.restoreDocuments(getSelectedDocuments());
        }
    };


    /**
     * Confirms and then deletes the selection on a background task. Deletion is refused with a
     * non-modal notice if any selected document is being downloaded.
     */
    private void deleteSelectedDocuments(boolean forcePermanentDelete) {
        // Holds the list so the anonymous background task can read it after this method returns.
        final AtomicReference<List<AnnotatedPluginDocument>> selectedDocuments = new AtomicReference<List<AnnotatedPluginDocument>>(getSelectedDocuments());
        if (!documentsBeingDownloaded.isEmpty()) {
            for (AnnotatedPluginDocument document : selectedDocuments.get()) {
                if (documentsBeingDownloaded.contains(document)) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Cannot Delete", null, Dialogs.DialogIcon.INFORMATION);
                    options.setModal(false);
                    Dialogs.showDialog(options, "Some or all of the documents cannot be deleted because their full documents are currently being downloaded.\n\n" +
                            "To delete these documents you must first cancel the download.");
                    return;
                }
            }
        }

        final boolean permanentDelete;
        try {
            // Permanent when forced or when DeletedItemsManager.isNotTrashedDocuments reports true
            // for the selection; if that lookup fails, the error is logged and nothing is deleted.
            permanentDelete = forcePermanentDelete || DeletedItemsManager.isNotTrashedDocuments(selectedDocuments.get());
        } catch (DatabaseServiceException e) {
            ErrorLogger.logError("Failed to delete documents", e);
            return;
        }
        boolean confirmed;
        if (permanentDelete) {
            final int numSelected = getSelectedRowCount();
            // Nothing to erase when no rows are selected.
            if (numSelected == 0) {
                return;
            }

            final String message;
            // With a partially writable service the dialog warns that data leaves the database and
            // makes Cancel the default button; otherwise the wording depends on whether one or
            // several documents are selected.
            if (partiallyWritableService != null) {
                message = "<html><h2>WARNING!</h2>Erasing will permanently remove this data from the database. This cannot be undone.</html>";
            } else {
                if (numSelected == 1) {
                    message = "<html><b>Are you sure you want to permanently erase this document?</b>\n\n" +
                            "This document cannot be recovered once erased.</html>";
                } else {
                    message = "<html><b>Are you sure you want to permanently erase these " + getSelectedRowCount() + " documents?</b>\n\n" +
                            "These documents cannot be recovered once erased.</html>";
                }
            }
            final String eraseOption = "Erase";
            final String cancelOption = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{eraseOption, cancelOption}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING);
            if (partiallyWritableService != null) {
                options.setDefaultButton(cancelOption);
            }
            confirmed = eraseOption.equals(Dialogs.showDialog(options, message));
        } else {
            // Moving to the trash has its own confirmation, given the number of documents.
            confirmed = DeletedItemsManager.confirmMoveToTrash(selectedDocuments.get().size(), "document");
        }

        if (confirmed) {
            // Before a move to the trash the viewers panel is cleared, and the delete stops if the
            // user keeps unsaved changes; the selection is then cleared before the task starts.
            if (!permanentDelete) {
                if (!viewersPanel.clear()) {
                    return;
                }
            }
            clearSelection();

            TaskExecutor.execute(new BackgroundTask("Deleting Documents", "Delete documents", BackgroundTask.MEDIUM_PRIORITY) {
                @Override
                protected BackgroundTask.State execute() {
                    OperationTracker.begin();
                    // Any open cell edit is cancelled on the event dispatch thread, and the task
                    // waits for that before documents are removed.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            editingCanceled(null);
                        }
                    });
                    if (permanentDelete) {
                        // With a service, documents leave the local list only if the service
                        // delete succeeds; a failure shows the message and leaves the list
                        // unchanged.
                        if (partiallyWritableService != null) {
                            try {
                                partiallyWritableService.deleteDocuments(new ArrayList<AnnotatedPluginDocument>(selectedDocuments.get()));
                                getDocuments().removeAll(selectedDocuments.get());
                            } catch (DatabaseServiceException e) {
                                Dialogs.showMessageDialog(e.getMessage(), "Could not delete documents", DocumentTable.this, Dialogs.DialogIcon.WARNING);
                            }
                        } else {
                            getDocuments().removeAll(selectedDocuments.get());
                        }
                    } else {
                        DeletedItemsManager.moveDocumentsToTrash(selectedDocuments.get());
                    }
                    OperationTracker.end();
                    return BackgroundTask.COMPLETED;
                }
            });
        }
    }

    /**
     * Replaces the whole set; an empty list means nothing is being downloaded.
     */
    public void setDocumentsBeingDownloaded(List<AnnotatedPluginDocument> toDownload) {
        documentsBeingDownloaded.clear();
        documentsBeingDownloaded.addAll(toDownload);
    }

    /**
     * Starts after the last selected row going forward, or before the first going backward, with
     * row 0 as the start when nothing is selected, and wraps at both ends. With five rows, row 4
     * selected and forward, rows 0, 1, 2, 3 and then 4 are checked; if none is unread, the
     * selection is left as it was.
     */
    public void nextUnreadDocument(boolean forward) {
        if (getRowCount() == 0) {
            return;
        }
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 0) {
            selectedRows = new int[]{0};
        }
        int startRow = forward ? selectedRows[selectedRows.length - 1] : selectedRows[0];
        int row = startRow + (forward ? 1 : -1);
        if (row < 0) {
            row = getRowCount() - 1;
        } else if (row >= getRowCount()) {
            row = 0;
        }
        // walk round the table until an unread document is found or we are back at the start
        while (true) {
            if (getDocument(row).isUnread()) {
                changeSelection(row, false, false);
                return;
            }
            if (row == startRow) {
                break;
            }
            row += forward ? 1 : -1;
            if (row < 0) {
                row = getRowCount() - 1;
                continue;
            }
            if (row >= getRowCount()) {
                row = 0;
            }
        }
    }

    /**
     * Marks the selected documents unread on a background thread with a progress window.
     */
    final Action unreadAction = new AbstractAction("Mark Document Unread") {
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(false);
        }
    };

    final Action readAction = new AbstractAction("Mark Document Read") {
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(true);
        }
    };

    /**
     * Copy, cut and paste run Swing's shared TransferHandler actions with this table as the
     * source, so the DocumentTransferHandler installed in the constructor does the work.
     */
    final Action copyAction = new AbstractAction("Copy") {
        public void actionPerformed(ActionEvent event) {
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(DocumentTable.this,
                    0, "copy"));
        }
    };


    /**
     * Created in the constructor because it needs the transfer handler and pasteAction.
     */
    final Action pasteWithoutAnnotationsAction;

    final Action pasteReverseComplementAction;

    final Action cutAction = new AbstractAction("Cut") {
        public void actionPerformed(ActionEvent event) {
            TransferHandler.getCutAction().actionPerformed(new ActionEvent(DocumentTable.this,
                    0, "cut"));
        }
    };

    final Action pasteAction = new AbstractAction("Paste") {
        public void actionPerformed(ActionEvent event) {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(DocumentTable.this,
                    0, "paste"));
        }
    };

    // importer may be null if the database from which we import is read-only
    private WritableDatabaseService importer;
    /**
     * When non-null, non-editable tables can still delete documents this service approves, and the
     * erase confirmation uses its stronger warning.
     */
    final PartiallyWritableDatabaseService partiallyWritableService;

    /**
     * Does nothing while there is no writable importer.
     */
    @Override
    public void importDocuments
            (DocumentListTransferable documents, DuplicateNamePolicy duplicateNamePolicy) {
        if (importer != null) {
            documents.copyTo(importer, duplicateNamePolicy);
        }
    }

    /**
     * This method can return null to indicate that import is not possible.
     */
    public WritableDatabaseService getImporter() {
        // Null while no importer is set or the last one was read-only.
        return importer;
    }

    /**
     * A read-only service clears the importer; a writable one becomes the importer, enables Paste
     * and marks the table with the client property tableIsLocal.
     */
    public void setDocumentImporter(WritableDatabaseService writableDatabaseService) {
        if (writableDatabaseService.isReadOnly()) { // We quietly ignore this import
            this.importer = null;
        } else {
            this.importer = writableDatabaseService;
            this.pasteAction.setEnabled(true);
            EdtUtilities.assertEventDispatchThread();
            this.putClientProperty("tableIsLocal", true);
        }
    }

    /**
     * Schedules a full rebuild; column changes show once createNewModel has run.
     */
    public void recreateColumnModel() {
        startCopyFilterAndSortSoon();
    }

    /**
     * Runs on the event dispatch thread. Field values are stored first. Selecting searches the
     * current rows only; rows are rebuilt asynchronously, so a document that has not reached them
     * yet is not selected by this call.
     */
    public void addDocument(final AnnotatedPluginDocument newDoc, final Map<String, Object> fieldValues, final boolean select) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (fieldValues != null) {
                    documentList.setDocumentFieldValues(newDoc, fieldValues);
                }
                documentList.containsDocument(newDoc);
                if (select) {
                    int filteredDocumentCount = getFilteredDocumentCount();
                    for (int index = 0; index < filteredDocumentCount; index++) {
                        AnnotatedPluginDocument document = getDocument(index);
                        if (newDoc.equals(document)) {
                            DebugLog.debug("found document at index " + index);
                            changeSelection(index, false, false);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * The mouse adapter gets the same panel, so both use one viewers panel.
     */
    public void setViewersPanel(SplittableViewersPanel viewersPanel) {
        this.viewersPanel = viewersPanel;
        this.mouseAdapter.setViewersPanel(viewersPanel);
    }

    /**
     * Reapplies the column layout, rebuilds if the model reports changes, and follows the
     * small-rows preference, which the Small Rows toggle only writes.
     */
    public void servicePanelSelected() {
        restoreColumnPreferences();

        if (tableModel != null && tableModel.hasChanged()) {
            recreateColumnModel();
        }

        boolean smallRows = IseekPreferences.isSmallRows();
        if (smallRows != isSmallRows()) {
            setSmallRows(smallRows);
        }
    }

    /**
     * Takes effect on the next rebuild; nothing is scheduled here.
     */
    protected void setExtraProperties(List<DocumentField> fields) {
        searchResultFields = fields;
    }

    /**
     * These listeners receive every raw selection event, including adjusting ones, before the
     * coalesced selectionChanged.
     */
    public void addListSelectionListener(ListSelectionListener l) {
        EdtUtilities.assertEventDispatchThread();
        listSelectionListeners.add(l);
    }

    final List<ListSelectionListener> listSelectionListeners = new ArrayList<ListSelectionListener>();

    // toggles the visibility of one column, shown in the column header popup menu
    class ShowHeaderAction extends GeneiousAction.ToggleAction {
        /**
         * Field code matched against the codes of the visible columns.
         */
        final String code;
        private final String name;

        public ShowHeaderAction(String code, String name) {
            super(new GeneiousActionOptions(name).setInPopupMenu(true, 0.3));
            this.code = code;
            this.name = name;
        }

        /**
         * Ignores newState and flips the column relative to the model's current visibility, then
         * rebuilds.
         */
        public void actionToggled(ActionEvent e, boolean newState) {
            List<Field> visibleFields = tableModel.getVisibleColumns();
            Set<String> codes = Field.getFieldCodes(visibleFields);
            boolean isSelected = codes.contains(code);
            tableModel.setColumnVisible(code, name, !isSelected);
            startCopyFilterAndSortSoon();
        }
    }

    /**
     * Keeps the last Preferences.MAX_KEY_LENGTH (80) characters when the key is longer: a
     * 100-character key keeps characters 20 to 99, so folder ids that differ only near the start
     * can share a key.
     */
    private String getColumnLockedKey() {
        final String prefsName = "lockColumn" + uniqueId;
        if (prefsName.length() > Preferences.MAX_KEY_LENGTH) {
            return prefsName.substring(prefsName.length() - Preferences.MAX_KEY_LENGTH, prefsName.length());
        } else {
            return prefsName;
        }
    }

    /**
     * The preference is written first so that getColumnPreferences then picks the locked node.
     * Locking copies the current layout into the folder's own node; unlocking reloads the layout
     * from the shared node.
     */
    private void setColumnLocked(boolean locked, boolean save) {
        getPrefs().putBoolean(getColumnLockedKey(), locked);
        DocumentTableModel.setColumnLocked(uniqueId, locked, !save);
        columnLockAction.setSelected(locked);
        if (locked) {
            saveColumnPreferences();
        } else {
            restoreColumnPreferences();
        }
        recreateColumnModel();
    }

    /**
     * Unlocked by default.
     */
    private boolean isColumnLocked() {
        return getPrefs().getBoolean(getColumnLockedKey(), false);
    }

    /**
     * Refresh the table column actions in the standard actions.
     */
    private void refreshColumnActions() {
        // Rebuilds the column actions and hands them to the standard actions, so menus reflect new
        // templates and the current model.
        menuHelper.getStandardActions().setTableColumnActions(getTableColumnActions());
    }

    /**
     * isSelected() already holds the toggled state when actionToggled runs.
     */
    private final GeneiousAction.ToggleAction columnLockAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Lock Columns").setInPopupMenu(true, .01)) {
        public void actionToggled(ActionEvent e, boolean newState) {
            setColumnLocked(isSelected(), false);
        }
    };

    /**
     * Builds a fresh list on each call: lock toggle, saved-state submenu, Save Current State,
     * Small Rows, and, once a model exists, Manage Columns and one toggle per column sorted by
     * name. Actions that need the model are disabled while it is null.
     */
    public List<GeneiousAction> getTableColumnActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        actions.add(columnLockAction);
        columnLockAction.setEnabled(tableModel != null);

        actions.add(getSavedColumnStatesAction());

        // Saves the current column layout as a named template under the saved node and the model's
        // column state under the same name.
        GeneiousAction saveState = new NordedexAction(new GeneiousActionOptions("Save Current State...").setInPopupMenu(true, .03)) {
            public void actionDone(ActionEvent e) {
                String name;
                name = Dialogs.showTextFieldDialog("Name of this template:", "My Template", "New Column Template", null);
                // A cancelled name dialog returns null and nothing is saved.
                if (name == null) return;
                String[] templates = getColumnTemplates();
                Preferences parentPrefs = getTemplatePrefs();
                // Names are compared ignoring case; answering No leaves the existing templates
                // untouched.
                for (String template : templates) {
                    if (template.equalsIgnoreCase(name)) {
                        boolean create = Dialogs.showYesNoDialog("This template already exists, do you wish to replace it?",
                                "Template Already Exists", null, Dialogs.DialogIcon.QUESTION);
                        if (create) {
                            try {
                                parentPrefs.node(name).clear(); //wipe out existing node
                            } catch (BackingStoreException e1) {
                                ErrorLogger.logException(e1); //just exit the action if we get this error
                                return;
                            }
                        } else {
                            return; //just exit the action, so the total number of templates is unchanged
                        }
                    }
                }
                Preferences myPrefs;
                // Preferences.node rejects some names, such as one ending in a slash, with
                // IllegalArgumentException, which is logged and ends the action.
                try {
                    myPrefs = parentPrefs.node(name);
                } catch (IllegalArgumentException e1) {
                    ErrorLogger.logException(e1);
                    return;
                }
                saveColumnPreferences(myPrefs);
                // The offer to apply the new template is made only when columns are not already
                // locked; accepting loads the state, locks the folder and applies the template's
                // widths and order.
                boolean setToLockColumns = !isColumnLocked();
                tableModel.saveColumnState(name);
                if (setToLockColumns) {
                    boolean applyImmediately = Dialogs.showYesNoDialog("Do you wish to use the newly created template for this folder?\n\n" +
                            "Doing so will lock the column ordering of this folder.", "Use New Template?", null, Dialogs.DialogIcon.QUESTION);
                    if (applyImmediately) {
                        tableModel.loadColumnState(name);
                        setColumnLocked(true, true);
                        restoreColumnPreferences(myPrefs);
                    }
                }
                refreshColumnActions();
            }
        };
        saveState.setEnabled(tableModel != null);
        actions.add(saveState);

        actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));

        // Only writes the preference; the row height changes when servicePanelSelected next runs.
        GeneiousAction.ToggleAction smallRows = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Small Rows").setInPopupMenu(true, .01)) {
            public void actionToggled(ActionEvent e, boolean newState) {
                IseekPreferences.setSmallRows(isSelected());
            }
        };
        smallRows.setSelected(IseekPreferences.isSmallRows());

        actions.add(smallRows);

        if (tableModel != null) {
            List<GeneiousAction> fieldActions = new ArrayList<GeneiousAction>();

            final Vector<DocumentField> availableFields = new Vector<DocumentField>();
            final Vector<DocumentField> selectedFields = new Vector<DocumentField>();

            List<Field> allPossibleColumns = tableModel.getAllColumns();
            List<Field> visibleColumns = tableModel.getVisibleColumns();

            // Each column is copied into a DocumentField for the chooser, typed as String since
            // the chooser works with codes and names.
            for (Field column : allPossibleColumns) { //loop is to build the list of columns

                DocumentField field = new DocumentField(
                        column.getName(),
                        column.getDescription(),
                        column.getCode(),
                        String.class, column.isVisibleByDefault(),
                        column.isValueEditable()
                );

                ShowHeaderAction showAction = new ShowHeaderAction(column.getCode(), column.getName());
                boolean selected = visibleColumns.contains(column);
                showAction.setSelected(selected);

                // The name column's toggle is disabled and left out of the chooser, so Name cannot
                // be hidden from here.
                if (column.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                    showAction.setEnabled(false);
                } else {
                    availableFields.add(field);
                    if (selected) {
                        selectedFields.add(field);
                    }
                }
                fieldActions.add(showAction);
            }

            // Orders the per-column toggles by name using StringComparison.
            Collections.sort(fieldActions, new Comparator() {
                public int compareActions(GeneiousAction a1, GeneiousAction a2) {
                    return StringComparison.compareStrings(a1.getName(), a2.getName());
                }

                public int compare(Object o, Object o1) {
                    return compareActions((GeneiousAction) o, (GeneiousAction) o1);
                }
            });
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));
            // Uses the field lists captured when this menu was built. After OK every available
            // field is set visible exactly when it is in the chooser's result, then the table
            // rebuilds.
            actions.add(new GeneiousAction("Manage Columns...") {
                public void actionPerformed(ActionEvent e) {
                    FieldChooserPanel fieldChooser = new FieldChooserPanel(availableFields, selectedFields, false);
                    fieldChooser.setPreferredSize(new Dimension(400, 500));

                    if (Dialogs.showOkCancelDialog(fieldChooser, "Manage Columns",
                            DocumentTable.this,
                            Dialogs.DialogIcon.NO_ICON)) {

                        List<DocumentField> fields = fieldChooser.getSelectedFields();
                        for (int i = 0; i < availableFields.size(); i++) {
                            DocumentField field = availableFields.get(i);
                            boolean setSelected = fields.contains(field);
                            tableModel.setColumnVisible(field.getCode(), field.getName(), setSelected);
                        }
                        startCopyFilterAndSortSoon();
                    }
                }
            }.setInPopupMenu(true, 0.22));
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.25));
            actions.addAll(fieldActions);
        }

        return actions;
    }

    /**
     * @return A standard geneious action that displays a menu populated with saved column state templates.
     */
    private GeneiousAction.SubMenu getSavedColumnStatesAction() {
        // The submenu holds one action per saved template, then a divider and Delete Column State
        // when templates exist; with none, only a disabled Delete remains.
        List<GeneiousAction> menuChildren = new ArrayList<GeneiousAction>();
        GeneiousAction.SubMenu loadColumnState = new GeneiousAction.SubMenu(
                new GeneiousActionOptions("Load Column State").setInPopupMenu(false, 0.02),
                new ArrayList<GeneiousAction>());

        final String[] templates = getColumnTemplates();
        for (final String name : templates) {
            GeneiousAction currentTemplateAction = new GeneiousAction(name) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads the template name back from the action's own name, then loads its
                    // state, locks the folder and applies the template's layout.
                    String templateName = (String) this.getValue(Action.NAME);
                    tableModel.loadColumnState(templateName);
                    setColumnLocked(true, true);
                    restoreColumnPreferences(getTemplatePrefs().node(templateName));
                    refreshColumnActions();
                }
            };
            currentTemplateAction.setEnabled(tableModel != null);
            menuChildren.add(currentTemplateAction);
        }

        GeneiousAction deleteAction = new NordedexAction(
                new GeneiousActionOptions("Delete Column State...").setInPopupMenu(true, .99)) {
            public void actionDone(ActionEvent e) {
                String name;
                // The combo box starts on the first template; this action is disabled when there
                // are none.
                name = Dialogs.showComboBoxDialog("Choose column state to delete:", templates, templates[0], "Delete Column State", null);
                if (name == null) return;
                try {
                    Preferences prefs = getTemplatePrefs();
                    Preferences selectedNode = prefs.node(name);
                    selectedNode.removeNode();
                    prefs.flush();
                } catch (BackingStoreException e1) {
                    ErrorLogger.logException(e1); //just exit the action
                }

                refreshColumnActions();
            }
        };
        // The divider is added only when there are templates above it.
        if (templates.length == 0) {
            deleteAction.setEnabled(false);
        } else {
            menuChildren.add(new GeneiousAction.Divider().setInPopupMenu(true, .95));
        }
        menuChildren.add(deleteAction);

        loadColumnState.setSubMenuActions(menuChildren);

        return loadColumnState;

    }

    /**
     * Builds the column actions afresh on every popup, so templates and visibility are current.
     */
    public void doHeaderPopup(Component c, int x, int y) {
        JPopupMenu menu = ActionUiUtilities.createPopupMenu(getTableColumnActions(), Integer.MAX_VALUE);
        menu.show(c, x, y);
    }

    // get the column templates back from the saved preferences, keeping in mind that they
    // are saved in preferences with a "saved" node.  returns empty string array
    // if the templates can't be loaded
    private String[] getColumnTemplates() {
        // childrenNames lists only the template nodes, since templates are children of the saved
        // node.
        try {
            return getTemplatePrefs().childrenNames();
        } catch (BackingStoreException e) {
            ErrorLogger.logException(e);
            return new String[0];
        }
    }

    // constructs the preferences used to store the column templates
    private static Preferences getTemplatePrefs() {
        // Kept under the package node, apart from the per-folder and default-sorting nodes.
        return getPrefs().node("saved");
    }

    /**
     * Adds a listener that is informed when the contents of the documents in the table change.
     * The order can change, the filter can change and the number of documents can change.
     *
     * @param listener to call when the visible documents change.
     */
    public void addViewedDocumentsChangedListener(SimpleListener listener) {
        // Fired at the end of createNewModel, after each new model is in place.
        viewedDocumentsChangedListeners.add(listener);
    }

    private final SimpleListenerManager viewedDocumentsChangedListeners = new SimpleListenerManager();

    /**
     * Copies the default sorting field and search-result fields from the current list without
     * scheduling a rebuild; setDocumentList schedules one right after calling it.
     */
    private final SimpleListener propertyFieldsChangedListener = new SimpleListener() {
        public void objectChanged() {
            setDefaultSortingField(documentList.getDefaultSortingField(), false);
            setExtraProperties(documentList.getSearchResultFields());
        }
    };

    /**
     * Must run on the event dispatch thread. A null list trips the assertion when assertions are
     * on and otherwise becomes an empty DocumentList2.
     */
    public void setDocumentList(DocumentList dl, boolean preserveSelection) {
        if (importer != null) {
            DebugLog.debug("setting document list: " + importer.getName());
        }
        // Requested selections are dropped only when a list was already being shown.
        if (viewedDocuments != null) {
            pendingSelectedDocuments.clear();
        }
        EdtUtilities.assertEventDispatchThread();
        if (dl == null) {
            assert false : "setting null document list";
            dl = new DocumentList2();
        }

        // The document listener moves from the old list to the new one, so only the shown list
        // triggers rebuilds.
        if (getDocuments() != null) {
            getDocuments().removeDocumentListener(documentListListener);
        }
        dl.addDocumentListener(documentListListener);

        // The selection is saved before it is cleared; restoring at the end goes through
        // setSelectedDocumentsByUrn, and URNs not found among the rows stay pending until
        // createNewModel matches them in the new rows.
        if (preserveSelection) {
            saveSelectedDocuments();
        }

        clearSelection();

        if (documentList != null) {
            documentList.removePropertyFieldsListener(propertyFieldsChangedListener);
        }
        documentList = dl;
        documentList.addPropertyFieldsListener(propertyFieldsChangedListener);
        // Pulls the new list's sorting and search fields in at once instead of waiting for its
        // listener.
        propertyFieldsChangedListener.objectChanged();

        DebugLog.debug("creating new text match editor");
        this.clearSelection();
        startCopyFilterAndSortSoon();

        DebugLog.debug("done setting, restoring");
        if (preserveSelection) {
            restoreSelectedDocuments();
        }
    }

    /**
     * Every rebuild request goes through here; the actual work runs on the worker thread started
     * by startCopyFilterAndSort.
     */
    final void startCopyFilterAndSortSoon() {
        CallSoon.add(startCopyFilterAndSort, 0L, false);
    }

    /**
     * Guards the two flags below, which together keep at most one worker thread running.
     */
    private final Object copyFilterAndSortThreadStatusLock = new Object();
    /**
     * True from when a worker thread is started until it sees no further request and exits.
     */
    private boolean copyAndFilterAndSortThreadRunning = false;
    /**
     * Set by each request and cleared at the start of each pass; still set after a pass means the
     * pass may have used stale input.
     */
    private boolean needToCopyAndFilterAndSort = false;

    /**
     * Records the request and starts a worker only when none is running; a running worker picks
     * the request up on its recheck.
     */
    private final Runnable startCopyFilterAndSort = new Runnable() {
        public void run() {
            synchronized (copyFilterAndSortThreadStatusLock) {
                needToCopyAndFilterAndSort = true;
                tableSortingManager.setSortingInProgress(false);
                if (!copyAndFilterAndSortThreadRunning) {
                    copyAndFilterAndSortThreadRunning = true;
                    new Thread(copyFilterAndSortThread, "DocumentTableCopyFilterAndSort").start();
                }
            }
        }
    };

    /**
     * Loops until a pass finishes with no new request. The running flag is cleared in the same
     * locked block as the final check, so a request arriving at that moment either sees a running
     * thread that will loop or starts a new one. Two requests during one pass cause a single extra
     * pass.
     */
    private final Runnable copyFilterAndSortThread = new Runnable() {
        public void run() {
            EdtUtilities.assertNotEventDispatchThread();
            while (true) {
                synchronized (copyFilterAndSortThreadStatusLock) {
                    needToCopyAndFilterAndSort = false;
                }
                copyAndFilterAndSort();
                synchronized (copyFilterAndSortThreadStatusLock) {
                    if (needToCopyAndFilterAndSort) {
                        continue;
                    }
                    copyAndFilterAndSortThreadRunning = false;
                }
                break;
            }
        }
    };

    /**
     * Results of the latest pass, written by the worker and read by createNewModel, both under
     * pendingDocumentsToViewLock; a later pass overwrites an earlier one not yet applied.
     */
    private DocumentTableModel pendingTableModel;
    private int pendingSortingColumn;
    private boolean pendingSortingColumnReverse;
    private List<AnnotatedPluginDocument> pendingDocumentsToView = null;
    private int pendingUnfilteredDocumentCount = 0;

    /**
     * Size of the whole list at the last applied pass, before filtering.
     */
    private int unfilteredDocumentCount = 0;

    /**
     * Lock for the pending hand-off fields above.
     */
    private final Object pendingDocumentsToViewLock = new Object();

    /**
     * Runs on the worker thread. Copies the documents and property provider while holding both of
     * the list's locks, releasing them in reverse order, so the filter and sort work on private
     * copies with no lock held.
     */
    private void copyAndFilterAndSort() {
        EdtUtilities.assertNotEventDispatchThread();

        DocumentList dl = documentList;
        List<AnnotatedPluginDocument> allDocuments;
        PropertyProvider propertyProviderCopy;
        if (dl != null) {
            dl.getReadBlockingLock().lock();
            dl.getReadWriteLock().readLock().lock();
            try {
                allDocuments = new ArrayList<AnnotatedPluginDocument>(dl);
                propertyProviderCopy = dl.getPropertyProviderCopy();
            } finally {
                dl.getReadWriteLock().readLock().unlock();
                dl.getReadBlockingLock().unlock();
            }
        } else {
            allDocuments = Collections.emptyList();
            propertyProviderCopy = new PropertyProvider();
        }
        // Shows sorting as in progress for the duration of this pass.
        tableSortingManager.setSortingInProgress(true);
        final List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : allDocuments) {
            if (matchesFilter(document)) {
                filteredDocuments.add(document);
            }
        }

        // The model receives every document so it can work out columns from all of them; it is
        // given the filtered, sorted rows further down.
        final DocumentTableModel model = new DocumentTableModel(
                allDocuments, searchResultFields, defaultSortingField, propertyProviderCopy, isColumnLocked(),
                uniqueId, partiallyWritableService, editable, isDeletedItemsFolder);
        String sortColumnName = TableColumnPreferences.getSortColumnName(getColumnPreferences(), TABLE_PREFS_NAME);
        boolean sortColumnReverse = TableColumnPreferences.isSortColumnReversed(getColumnPreferences(), TABLE_PREFS_NAME);

        // The sort column is found by its saved name. If that column does not exist in the new
        // model, sorting falls back to Name ascending; if Name is missing too, column 0. A saved
        // sort on a column that is gone therefore becomes Name ascending.
        int sortingColumn = model.getColumnIndex(sortColumnName);
        if (sortingColumn < 0) {  // default to sorting by name
            sortingColumn = model.getColumnIndex("Name");
            sortColumnReverse = false; // and make it unreversed
        }
        if (sortingColumn < 0) { // fall back if "Name" column doesn't exist
            sortingColumn = 0;
        }

        // Zero or one document needs no sort.
        if (filteredDocuments.size() > 1) {
            // Each document's sort value and name are read once into maps, so the comparator does
            // not ask the model again on every comparison.
            final Comparator columnComparator = model.getColumnComparator(sortingColumn);
            final boolean reverse = sortColumnReverse;
            // pre-load all the values and names (names break ties in the sort) so that the
            // comparator does not have to fetch them repeatedly
            final Map<AnnotatedPluginDocument, Object> values = new HashMap<AnnotatedPluginDocument, Object>();
            final Map<AnnotatedPluginDocument, String> names = new HashMap<AnnotatedPluginDocument, String>();
            for (AnnotatedPluginDocument doc : filteredDocuments) {
                values.put(doc, model.getColumnValue(doc, sortingColumn));
                names.put(doc, doc.getName());
            }
            Comparator documentComparer = new Comparator() {
                public int compareDocuments(AnnotatedPluginDocument o1, AnnotatedPluginDocument o2) {
                    Object o1Value = values.get(o1);
                    Object o2Value = values.get(o2);

                    int val = columnComparator.compare(o1Value, o2Value);
                    // Equal values fall back to the name, then to the URN string, so the order is
                    // the same on each pass; with equal values and names b and a, a comes first
                    // ascending and b first when reversed.
                    if (val == 0) {
                        val = StringComparison.compareStrings(names.get(o1), names.get(o2));
                        if (val == 0) {
                            val = o1.getURN().toString().compareTo(o2.getURN().toString());
                        }
                    }
                    return val * (reverse ? -1 : 1);
                }

                public int compare(Object o, Object o1) {
                    return compareDocuments((AnnotatedPluginDocument) o, (AnnotatedPluginDocument) o1);
                }
            };
            // Collections.sort throws IllegalArgumentException when it detects an inconsistent
            // comparator; it is rethrown with the column name, index and comparator class.
            try {
                Collections.sort(filteredDocuments, documentComparer);
            } catch (IllegalArgumentException ex) {
                throw new RuntimeException("Sort failure when sorting column " + sortColumnName + " index=" + sortingColumn + " comparator=" + columnComparator.getClass(), ex);
            }
        }

        model.setDocuments(filteredDocuments);
        tableSortingManager.setSortingInProgress(false);
        // Publishes all results under one lock, so createNewModel never sees a model from one pass
        // with rows from another.
        synchronized (pendingDocumentsToViewLock) {
            pendingUnfilteredDocumentCount = allDocuments.size();
            pendingDocumentsToView = filteredDocuments;
            pendingTableModel = model;
            pendingSortingColumn = sortingColumn;
            pendingSortingColumnReverse = sortColumnReverse;
            recreateModelSoon();
        }
    }

    /**
     * The filter is already lower case, and each displayable field's text is lowered before the
     * substring test: filter abc matches a value xABCx. Null field values never match.
     */
    private boolean matchesFilter(AnnotatedPluginDocument document) {
        if (currentFilter.isEmpty()) {
            return true;
        }
        for (DocumentField field : document.getExtendedDisplayableFields()) {
            Object fieldValue = document.getFieldValue(field);
            if (fieldValue != null && fieldValue.toString().toLowerCase().contains(currentFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posting to the event dispatch thread only queues the work, so calling this while holding
     * pendingDocumentsToViewLock cannot deadlock with createNewModel.
     */
    private void recreateModelSoon() {
        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                DebugLog.debug("create new model now");
                createNewModel();
            }
        });
    }

    public void changeReadStatus(final boolean read) {
        List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments();
        setDocumentsAsRead(read, selectedDocuments);
    }

    /**
     * An empty list does nothing. Otherwise a background thread updates each document with a
     * progress window whose Stop button ends the loop; documents already changed stay changed.
     */
    private void setDocumentsAsRead(final boolean read, final List<AnnotatedPluginDocument> documents) {
        if (documents.isEmpty()) return;

        final String label = "Marking documents as " + (read ? "read" : "unread");
        Runnable changeRead = new Runnable() {
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame(label, label, GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                for (int i = 0; i < documents.size(); i++) {
                    documents.get(i).setUnread(!read);
                    // Progress is set after each document as i / size: four documents report 0,
                    // 0.25, 0.5 and 0.75 before setComplete.
                    if (progressFrame.setProgress((double) i / documents.size())) {
                        break;
                    }
                }
                progressFrame.setComplete();
            }
        };
        new Thread(changeRead, label).start();
    }

    /**
     * The colour chooser starts from the first selected document's colour; a null result means
     * cancel and nothing changes.
     */
    public void changeColorOfDocuments() {
        final List<AnnotatedPluginDocument> documents = getSelectedDocuments();
        if (documents.isEmpty()) return;

        Color newColor = GuiUtilities.getUserSelectedColor(((AnnotatedDocumentImplementation) documents.get(0)).getColor(), null, "Choose Color", true);
        // The chooser's CLEAR value becomes null, which removes the colour from every selected
        // document.
        final Color finalNewColor = newColor == GuiUtilities.CLEAR ? null : newColor;
        if (newColor != null) {
            Runnable changeColor = new Runnable() {
                public void run() {
                    ProgressFrame progressFrame = new ProgressFrame("Setting document color", "Setting document color", GuiUtilities.getMainFrame());
                    progressFrame.setCancelButtonLabel("Stop");
                    for (int i = 0; i < documents.size(); i++) {
                        ((AnnotatedDocumentImplementation) documents.get(i)).setColor(finalNewColor);
                        if (progressFrame.setProgress((double) i / documents.size())) {
                            break;
                        }
                    }
                    progressFrame.setComplete();
                }
            };
            new Thread(changeColor, "Setting document color").start();
        }
    }

    public void restoreColumnPreferences() {
        restoreColumnPreferences(getColumnPreferences());
    }

    /**
     * Uses the node picked by the lock state and default sorting field, with the layout stored
     * under the name table.
     */
    private void restoreColumnPreferences(Preferences prefs) {
        TableColumnPreferences.restoreColumns(prefs, TABLE_PREFS_NAME, this, null, "Description");
    }

    protected void saveColumnPreferences() {
        saveColumnPreferences(getColumnPreferences());
    }

    private void saveColumnPreferences(Preferences prefs) {
        TableColumnPreferences.saveColumns(prefs, TABLE_PREFS_NAME, this, null, "Description");
    }

    /**
     * Name under which layout and sort settings are stored inside whichever node is in use.
     */
    private static final String TABLE_PREFS_NAME = "table";

    /**
     * Returns the package's user node and registers the default shown and hidden column lists on
     * every call; the static frame-position fields call it during class initialization.
     */
    private static Preferences getPrefs() {
        Preferences result = Preferences.userNodeForPackage(DocumentTable.class);
        List<String> columnsOn = Arrays.asList("U", "Icon", "Name",
                "Relevance", "Description", "Folder", "Organism", "Bin",
                "HQ%", "MQ%", "LQ%", "Sequence Length", "Post-Trim",
                "# Sequences", "%Similarity", "%Identical", "Accession", "GID",
                "First Author", "Last Author");
        List<String> columnsOff = Arrays.asList("First Residues", "Created", "Modified", "Size");
        TableColumnPreferences.setDefaultColumns(result, TABLE_PREFS_NAME, columnsOn.toArray(new String[columnsOn.size()]), columnsOff.toArray(new String[columnsOff.size()]));

        return result;
    }

    /**
     * getSelectedDocuments must run on the event dispatch thread, so this does too.
     */
    public void saveSelectedDocuments() {
        savedDocuments = getSelectedDocuments();
    }

    /**
     * Reapplies the snapshot with scrolling on, without marking as read and without clearing
     * pending selections; the flag stops the unsaved-changes prompt during the restore.
     */
    public void restoreSelectedDocuments() {
        restoringSelectedDocuments = true;
        setSelectedDocuments(savedDocuments, true, false, false);
        restoringSelectedDocuments = false;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    /**
     * With force, a rebuild is scheduled on the event dispatch thread; without it, the field is
     * used by the next rebuild.
     */
    public void setDefaultSortingField(DocumentField defaultSortingField, boolean force) {
        this.defaultSortingField = defaultSortingField;
        if (force) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    startCopyFilterAndSortSoon();
                }
            });
        }
    }

    /**
     * Installs the latest worker result on the event dispatch thread: swaps the model and a fresh
     * selection model, rebuilds columns and editors, reapplies the column layout and selection,
     * then notifies other components.
     */
    private synchronized void createNewModel() {
        EdtUtilities.assertEventDispatchThread();

        // Detaching the column listener first means the column churn of the swap does not queue
        // preference saves.
        if (columnListener != null) {
            getColumnModel().removeColumnModelListener(columnListener);
        }
        // A queued save is run now, so the outgoing layout is stored before the new columns
        // replace it.
        if (CallSoon.cancel(savePreferencesListener)) {
            savePreferencesListener.run();
        }
        // Rows still belong to the old model here, so the snapshot maps correctly to documents.
        saveSelectedDocuments();
        getModel().removeTableModelListener(modelListener);

        if (mySelectionModel != null) {
            mySelectionModel.removeListSelectionListener(listSelectionListener);
        }
        // A new selection model per rebuild means no selection index from the old rows carries
        // over.
        mySelectionModel = new DefaultListSelectionModel();

        // Clears selection, anchor and lead on the outgoing models so no index points past the new
        // row count.
        clearSelectionAndLeadAnchorCopy();
        synchronized (pendingDocumentsToViewLock) {
            unfilteredDocumentCount = pendingUnfilteredDocumentCount;
            viewedDocuments = new ArrayList<AnnotatedPluginDocument>(pendingDocumentsToView);
            tableModel = pendingTableModel;
            tableSortingManager.setSortingColumn(pendingSortingColumn);
            tableSortingManager.setSortingColumnReverse(pendingSortingColumnReverse);
            // Repaints the header so it shows the new sort column and direction.
            tableHeader.repaint();
        }
        DebugLog.debug("creating a new model, for " + viewedDocuments.size() + " documents on table " + uniqueId);
        // Column value changes in the new model refresh the preview panel.
        tableModel.addColumnValueChangedListener(new SimpleListener() {
            public void objectChanged() {
                documentTablePanel.populatePreviewPanel();
            }
        });

        // Horizontal scroll position before the swap, restored further down.
        Rectangle rect = getVisibleRect();
        setModel(tableModel);
        createDefaultColumnsFromModel();
        tableModel.setDefaultColumnState(getTableHeader());
        // Runs before restoreColumnPreferences while view order still equals model order, because
        // createAnnotationCellEditors uses the same index for both.
        createAnnotationCellEditors();
        restoreColumnPreferences();
        mySelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Installed after setModel, then the selection listener is attached to it.
        setSelectionModel(mySelectionModel);
        mySelectionModel.addListSelectionListener(listSelectionListener);
        getModel().addTableModelListener(modelListener);
        // Pending URNs left from earlier requests are tried at once against the new rows.
        restoreSelectedDocuments();
        if (pendingSelectedDocuments != null && !pendingSelectedDocuments.isEmpty()) {
            tryToSelectPendingDocumentsNow.run();
        }

        // Any column add, remove, move, resize or selection change queues a preference save.
        columnListener = new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
                savePreferencesSoon();
            }

            public void columnRemoved(TableColumnModelEvent e) {
                savePreferencesSoon();
            }

            public void columnMoved(TableColumnModelEvent e) {
                savePreferencesSoon();
            }

            public void columnMarginChanged(ChangeEvent e) {
                savePreferencesSoon();
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
                savePreferencesSoon();
            }
        };

        // Keeps the vertical position JTable gives the new model and restores the old horizontal
        // one.
        Rectangle rect2 = getVisibleRect();
        rect2.x = rect.x;
        scrollRectToVisible(rect2);
        validate();
        repaint();
        // Attached last so that restoring the layout above does not queue saves.
        getColumnModel().addColumnModelListener(columnListener);

        DebugLog.debug("done creating model");
        refreshColumnActions();

        mainFrameHelper.documentTabelModelChanged();

        // Listeners run after the new rows, model and selection are all in place.
        viewedDocumentsChangedListeners.fire();

        menuHelper.getStandardActions().setDocuments(getFilteredDocuments(), getSelectedDocuments());
    }

    /**
     * valueIsAdjusting is raised around the changes so selection listeners see one final event;
     * both row and column selection models end with no selection, anchor or lead.
     */
    private void clearSelectionAndLeadAnchorCopy() {
        selectionModel.setValueIsAdjusting(true);
        columnModel.getSelectionModel().setValueIsAdjusting(true);
        clearSelection();
        selectionModel.setAnchorSelectionIndex(-1);
        selectionModel.setLeadSelectionIndex(-1);
        columnModel.getSelectionModel().setAnchorSelectionIndex(-1);
        columnModel.getSelectionModel().setLeadSelectionIndex(-1);
        selectionModel.setValueIsAdjusting(false);
        columnModel.getSelectionModel().setValueIsAdjusting(false);
    }

    /**
     * Locked folders use their own node keyed by uniqueId. Unlocked folders with a default sorting
     * field use a node per field code, such as defaultSorting-x for code x, seeded with that
     * field's sort once, marked by the exists flag. Otherwise the package node is shared.
     */
    private Preferences getColumnPreferences() {
        Preferences prefs = getPrefs();
        DocumentField defaultSortingField = this.defaultSortingField;
        if (isColumnLocked()) {
            prefs = prefs.node(uniqueId);
        } else {
            if (defaultSortingField != null) {
                prefs = prefs.node("defaultSorting-" + defaultSortingField.getCode());
                String exists = "exists";
                if (!prefs.getBoolean(exists, false)) {
                    prefs.putBoolean(exists, true);
                    TableColumnPreferences.setDefaultSort(prefs, TABLE_PREFS_NAME, defaultSortingField.getName(), defaultSortingField.getReverseSort());
                }
            }
        }
        return prefs;
    }

    /**
     * Always reports that no column is selected.
     */
    @Override
    public int getSelectedColumn() {
        return -1;
    }

    // Selecting newly inserted pending documents is deferred until the current table event has been dispatched.
    private final TableModelListener modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            // Any model change cancels an open edit. Inserted rows are then checked against
            // pending selections, and a match queues another selection attempt instead of
            // selecting during the event.
            if (isEditing) editingCanceled(null);
            if (pendingSelectedDocuments.isEmpty()) {
                return;
            }
            boolean updateSelection = false;
            if (e.getType() == TableModelEvent.INSERT) {
                for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                    AnnotatedPluginDocument document = getDocument(i);
                    if (pendingSelectedDocuments.contains(document.getURN().toString())) {
                        updateSelection = true;
                        break;
                    }
                }
            }
            if (updateSelection) {
                CallSoon.add(tryToSelectPendingDocumentsNow);
            }
        }
    };

    /**
     * Selects every row whose URN is pending, removing each one found, and scrolls only when the
     * last pending URN is found. URNs not found stay pending for later inserts.
     */
    private final Runnable tryToSelectPendingDocumentsNow = new Runnable() {
        public void run() {
            if (pendingSelectedDocuments == null || pendingSelectedDocuments.isEmpty()) {
                return;
            }
            EdtUtilities.assertEventDispatchThread();
            for (int i = 0; i < getRowCount(); i++) {
                AnnotatedPluginDocument document = getDocument(i);
                String pon = document.getURN().toString();
                if (pendingSelectedDocuments.contains(pon)) {
                    pendingSelectedDocuments.remove(pon);
                    addSelectionInterval(i, pendingSelectedDocuments.isEmpty());
                }
            }
        }
    };

    /**
     * String cells show their text unless it is empty; icon cells show the icon's tooltip;
     * anything else shows none.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        Point p = event.getPoint();
        int rowIndex = this.rowAtPoint(p);
        int colIndex = this.getColumnModel().getColumnIndexAtX(p.x);
        if ((rowIndex == -1) || (colIndex == -1)) return null;
        Object val = getValueAt(rowIndex, colIndex);
        if ((val == null) || !(val instanceof String)) {
            if ((val == null) || !(val instanceof DocumentIcon)) return null;
            return ((DocumentIcon) val).getToolTipText();
        } else {
            String res = val.toString();
            if (res.length() == 0) return null;
            return res;
        }
    }

    /**
     * Loops over view columns but asks the model by the same index, which matches only while the
     * columns are in model order, as they are right after createDefaultColumnsFromModel.
     */
    private void createAnnotationCellEditors() {
        TableColumnModel columnModel = this.getColumnModel();
        for (int i = 0; i < getColumnCount(); i++) {
            if (tableModel.isEditableColumn(i)) createAnnotationCellEditorForColumn(columnModel, i);
        }
    }

    /**
     * Picks an editor by the column's field and class: a combo box for enumerated fields, text
     * fields for String, Integer and Double, a combo box for Boolean, a date chooser for Date, and
     * a text field for the summary column. Other classes get a null editor, and JTable then uses
     * its default editor for that column class.
     */
    private void createAnnotationCellEditorForColumn(TableColumnModel columnModel, int column) {
        TableColumn tc = columnModel.getColumn(column);
        Class tcc = tableModel.getColumnClass(column);
        DefaultCellEditor ce = null;
        Field field = tableModel.getColumnFieldAt(column);
        // Use a combobox editor if we have an enumerated type
        if (field.isEnumeratedType()) {
            // Null is the first choice so an enumerated value can be cleared.
            List<Object> valueList = new ArrayList<Object>();
            valueList.add(null);
            valueList.addAll(Arrays.asList(field.getValueSet()));
            GComboBox cb = new GComboBox(valueList.toArray());
            ce = new GeneiousComboCellEditor(cb);
            // Use the general table cell editor if we are a string type
        } else {
            if (tcc == String.class) {
                if (DocumentField.NAME_FIELD.getCode().equals(field.getCode())) {
                    ce = new GeneiousTextCellEditor(new GTextField(), true);
                } else {
                    ce = new GeneiousTextCellEditor(new GTextField());
                }
            }
            // Use a text editor that only accepts numbers for ints and doubles
            else if (tcc == Integer.class) {
                final GTextField textField = new GTextField();
                textField.setDocument(NumericDocuments.createIntegerDocument());
                ce = new GeneiousTextCellEditor(textField) {
                    @Override
                    public Object getCellEditorValue() {
                        Object val = super.getCellEditorValue();
                        // A lone minus sign becomes an empty string, an empty field stays empty,
                        // and anything else is parsed: "42" gives Integer 42.
                        if (val.equals("-")) return "";
                        if (!val.equals("")) return Integer.parseInt("" + val);
                        return val;
                    }
                };
            } else if (tcc == Double.class) {
                final GTextField textField = new GTextField();
                textField.setDocument(NumericDocuments.createDoubleDocument());
                ce = new GeneiousTextCellEditor(textField) {
                    @Override
                    public Object getCellEditorValue() {
                        Object ret = super.getCellEditorValue();
                        // A lone "-", "." or "-." becomes an empty string; other non-empty text is
                        // parsed: "-.5" gives -0.5.
                        if (!ret.equals("-") && !ret.equals(".") && !ret.equals("-.")) {
                            if (!ret.equals(""))
                                ret = Double.valueOf(Double.parseDouble("" + ret));
                        } else {
                            ret = "";
                        }
                        return ret;
                    }

                };
            } else if (tcc == Boolean.class) {
                // Null lets the value be cleared as well as set true or false.
                final GComboBox cb = new GComboBox(new Boolean[]{null, true, false});
                ce = new GeneiousComboCellEditor(cb) {
                    @Override
                    public Object getCellEditorValue() {
                        // The selection is turned back into a Boolean through its text; null stays
                        // null.
                        Object value = super.getCellEditorValue();
                        if (value != null)
                            return Boolean.valueOf(Boolean.parseBoolean("" + value));
                        else
                            return null;
                    }
                };
            } else if (tcc == Date.class) {
                ce = new DateCellEditor();
            } else if (tcc == AnnotatedPluginDocument.class && field.getCode().equals("summarykey")) {
                ce = new SummaryCellEditor(new GTextField());
            }
        }
        // Overrides the zero set in the text editor's constructor.
        if (ce != null) {
            ce.setClickCountToStart(Integer.MAX_VALUE); //never start in general case, need to use F2.
        }
        // Null is set too, which clears any editor left from a previous model.
        tc.setCellEditor(ce);
    }

    /**
     * The editor component is an empty panel; the date is picked in a DateChooser and the value is a
     * Date (null when the chooser is cancelled or there was no date).
     */
    class DateCellEditor extends DefaultCellEditor {
        /**
         * Result of the last date dialog; null when it was cancelled.
         */
        Date newDate;

        public DateCellEditor() {
            super(new GTextField());
            // The cell shows an empty panel while the modal date dialog is used.
            editorComponent = new JPanel();
            delegate = new EditorDelegate() {
                // Setting the value opens the dialog at once and blocks until it closes; with no
                // current date the dialog opens without a preset.
                public void setValue(Object value) {
                    DateChooser dateChooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);
                    if (value == null)
                        newDate = dateChooser.select();
                    else
                        newDate = dateChooser.select((Date) value);
                    dateChooser.dispose();
                    // Stopping is posted for later so it happens after JTable has finished
                    // starting the edit.
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            editingStopped(null);
                        }
                    });
                }

                public Object getCellEditorValue() {
                    return newDate;
                }

                // Mouse drags do not select the cell being edited; other events do.
                public boolean shouldSelectCell(EventObject anEvent) {
                    if (anEvent instanceof MouseEvent)
                        return ((MouseEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
                    else
                        return true;
                }
            };
        }
    }

    /**
     * Only passes its constructors through to DefaultCellEditor.
     */
    abstract class GeneiousDefaultCellEditor extends DefaultCellEditor {

        public GeneiousDefaultCellEditor(JComboBox cb) {
            super(cb);
        }

        public GeneiousDefaultCellEditor(JTextField cb) {
            super(cb);
        }
    }

    class GeneiousTextCellEditor extends GeneiousDefaultCellEditor {

        public GeneiousTextCellEditor(JTextField textField) {
            this(textField, false);
        }

        /**
         * With isTheNameColumn, editing selects the text except a trailing " (reversed)"; it is used for
         * the name column.
         */
        public GeneiousTextCellEditor(final JTextField textField, final boolean isTheNameColumn) {
            super(textField);
            this.delegate = new TextEditorContext(textField, isTheNameColumn);
            clickCountToStart = 0; // we want to get the event immediately so we can make the editor respond immediately
        }

        /**
         * Null shows as an empty field.
         */
        public Object getEditorValue(Object value) {
            return value != null ? value.toString() : "";
        }

        /** The editor's delegate, also what EditorStartRunnable focuses and selects in. */
        class TextEditorContext extends EditorDelegate {
            /**
             * Shared with EditorStartRunnable, which receives this context.
             */
            final JTextField textField;
            final boolean isTheNameColumn;
            final DocumentTable table = DocumentTable.this;

            TextEditorContext(JTextField textField, boolean isTheNameColumn) {
                this.textField = textField;
                this.isTheNameColumn = isTheNameColumn;
            }

            /**
             * Text is filled in at once; EditorStartRunnable is posted to run after the editor is
             * shown.
             */
            public void setValue(Object value) {
                textField.setText((String) getEditorValue(value));
                Runnable runnable = new EditorStartRunnable(this);
                DebugLog.log("setVal cell editor");
                ThreadUtilities.invokeLater(runnable);
            }

            /**
             * Returns the raw text; the Integer and Double editors convert it.
             */
            public Object getCellEditorValue() {
                return textField.getText();
            }
        }
    }

    class SummaryCellEditor extends GeneiousTextCellEditor {
        public SummaryCellEditor(JTextField textField) {
            super(textField);
        }

        @Override
        public Object getEditorValue(Object value) {
            // Uses the value's own toString, with no case for null.
            return value.toString();
        }
    }

    class GeneiousComboCellEditor extends GeneiousDefaultCellEditor {

        public GeneiousComboCellEditor(final JComboBox cb) {
            super(cb);
            this.delegate = new ComboEditorContext(cb);
        }

        /**
         * Values go to the combo box unchanged.
         */
        public Object getEditorValue(Object value) {
            return value;
        }

        /** The editor's delegate, also what ComboEditorStartRunnable focuses and opens. */
        class ComboEditorContext extends EditorDelegate {
            final JComboBox comboBox;
            final DocumentTable table = DocumentTable.this;

            ComboEditorContext(JComboBox comboBox) {
                this.comboBox = comboBox;
            }

            /**
             * The current value is selected first; ComboEditorStartRunnable is posted to run after
             * the editor is shown.
             */
            public void setValue(Object value) {
                comboBox.setSelectedItem(getEditorValue(value));
                Runnable runnable = new ComboEditorStartRunnable(this);
                ThreadUtilities.invokeLater(runnable);
            }

            public Object getCellEditorValue() {
                return comboBox.getSelectedItem();
            }

            public boolean shouldSelectCell(EventObject anEvent) {
                if (anEvent instanceof MouseEvent)
                    return ((MouseEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
                else
                    return true;
            }

            /**
             * For editable combo boxes, JComboBox.actionPerformed commits the typed text as the
             * selected item before the value is read.
             */
            public boolean stopCellEditing() {
                if (comboBox.isEditable())
                    comboBox.actionPerformed(new ActionEvent(DocumentTable.this, 0, ""));
                return super.stopCellEditing();
            }
        }
    }

    private final Runnable savePreferencesListener = new Runnable() {
        public void run() {
            saveColumnPreferences();
        }
    };

    /**
     * Waits 500 ms; createNewModel cancels a queued save and runs it at once.
     */
    protected void savePreferencesSoon() {
        DebugLog.debug("save preferences soon");
        CallSoon.add(savePreferencesListener, 500L, true);
    }

    public void setSmallRows(boolean smallRows) {
        this.smallRows = smallRows;
        // Height is one font line for small rows or two for normal rows, plus 2 pixels: a 16-pixel
        // line gives 18 or 34.
        setRowHeight(getFontMetrics(getFont()).getHeight() * (smallRows ? 1 : 2) + 2);
    }

    public boolean isSmallRows() {
        return smallRows;
    }

    /**
     * Sets one interval over every row directly on the selection model, bypassing changeSelection
     * and its unsaved-changes check.
     */
    @Override
    public void selectAll() {
        selectionModel.setSelectionInterval(0, getRowCount() - 1);
    }

    /**
     * Only a LiveDocumentList is interrupted; other lists are left alone.
     */
    public void interruptLiveDocumentList() {
        if (documentList instanceof LiveDocumentList) {
            ((LiveDocumentList) documentList).interrupt();
        }
    }

    public AbstractViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * Exports the whole list, the selection, the folder id and the nearest scroll pane ancestor,
     * which may be null.
     */
    @Override
    public DocumentListTransferable exportDocuments() {
        return new DocumentListTransferable(getDocuments(),
                getSelectedDocuments(), uniqueId, getScrollPane(this));
    }

    /**
     * Walks up the parents; null when no ancestor is a scroll pane.
     */
    private static JScrollPane getScrollPane(Component parent) {
        if (parent instanceof JScrollPane) return (JScrollPane) parent;
        if (parent.getParent() == null) return null;
        return getScrollPane(parent.getParent());
    }

    @Override
    public String getUniqueIdentifier() {
        return uniqueId;
    }

    /**
     * Converts the documents to URNs and selects through setSelectedDocumentsByUrn. When marking
     * as read, documents still pending, not yet found in the rows, are not marked.
     */
    public void setSelectedDocuments(List<AnnotatedPluginDocument> docs, boolean update, boolean markAsRead, boolean fromUndoRedo) {
        List<URN> urns = new ArrayList<URN>();
        for (Object doc : docs) {
            if (doc instanceof AnnotatedPluginDocument) {
                urns.add(((AnnotatedPluginDocument) doc).getURN());
            }
        }

        boolean success = setSelectedDocumentsByUrn(urns, update, fromUndoRedo);
        if (markAsRead && !docs.isEmpty()) {
            List<AnnotatedPluginDocument> unreadDocs = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : docs) {
                if (!pendingSelectedDocuments.contains(doc.getURN().toString())) {
                    unreadDocs.add(doc);
                }
            }
            setDocumentsAsRead(true, unreadDocs);
        }
        // A false result means the user kept unsaved changes, so no pending URN should be selected
        // later.
        if (!success) {
            pendingSelectedDocuments.clear();
        }
    }

    /**
     * URN strings requested for selection whose rows have not appeared yet; filled by
     * setSelectedDocumentsByUrn and drained as rows are matched.
     */
    private final Set<String> pendingSelectedDocuments = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Must run on the event dispatch thread. Returns false only when the user keeps unsaved
     * changes in the viewers panel.
     */
    public boolean setSelectedDocumentsByUrn(List<URN> urns, boolean update, boolean fromUndoRedo) {
        EdtUtilities.assertEventDispatchThread();

        // Undo and redo replace the selection, so older pending requests are dropped and the
        // current selection is cleared below.
        if (fromUndoRedo) {
            pendingSelectedDocuments.clear();
        }

        List<AnnotatedPluginDocument> currentSelection = getSelectedDocuments();
        List<String> currentSelectionPONs = new ArrayList<String>();
        for (AnnotatedPluginDocument document : currentSelection) {
            currentSelectionPONs.add(document.getURN().toString());
        }
        Collections.sort(currentSelectionPONs);
        List<String> unsortedDocsToSelect = new ArrayList<String>();
        List<String> docsToSelect = new ArrayList<String>();
        for (URN d : urns) {
            unsortedDocsToSelect.add(d.toString());
            docsToSelect.add(d.toString());
        }
        Collections.sort(docsToSelect);

        // Sorted URN strings are compared, so the same documents in another order count as no
        // change: requesting a and b with b and a selected returns at once.
        if (docsToSelect.equals(currentSelectionPONs)) {
            return true;
        }

        Set<String> urnStrings = new HashSet<String>(unsortedDocsToSelect);
        // Every requested URN is pending until its row is found below; any not found stay pending
        // for later inserts or rebuilds.
        pendingSelectedDocuments.addAll(unsortedDocsToSelect);

        boolean clearedSelection = false;
        // Skipped while restoring a saved selection; otherwise the viewers panel may refuse to
        // drop its changes, which ends the call with false.
        if (!restoringSelectedDocuments && viewersPanel.hasUnsavedChanges()) {
            if (viewersPanel.clear(NoLongerViewedReason.DOCUMENT_GENERATED)) {
                clearedSelection = true;
            } else {
                return false;
            }
        }

        int totalDocsToSelect = getFilteredDocumentCount();
        if (fromUndoRedo) {
            selectionModel.clearSelection();
        }
        // Each URN is used at most once, so a document appearing in several rows is selected in
        // the first of them.
        Set<String> documentPONs = new HashSet<String>();
        for (int i = 0; i < totalDocsToSelect; i++) {
            AnnotatedPluginDocument document = getDocument(i);
            boolean found = false;
            String pon = document.getURN().toString();
            if (!documentPONs.contains(pon)) {
                if (urnStrings.contains(pon)) {
                    found = true;
                    documentPONs.add(pon);
                    pendingSelectedDocuments.remove(pon);
                }

                if (found) {
                    // changeSelection passes force as JTable's toggle flag, so each matched row
                    // has its state flipped while other rows stay selected; scrolling happens at
                    // the row that satisfies the last pending URN, and only if update is set.
                    addSelectionInterval(i, pendingSelectedDocuments.size() == 0 && update);
                }
            }
        }
        // When the viewers were cleared to allow this, they are given the new selection.
        if (clearedSelection) {
            viewersPanel.setDocuments(getSelectedDocuments(), null);
        }
        return true;
    }

    /**
     * Scrolls to column 0 of the row when asked.
     */
    private void addSelectionInterval(int i, boolean scroll) {
        changeSelection(i, true, false);
        if (scroll) {
            scrollRectToVisible(getCellRect(i, 0, true));
        }
    }

    /**
     * force is passed to JTable as its toggle flag. Extending moves only the lead, -1 clears the
     * selection, and any other row goes through JTable's changeSelection on column 0.
     */
    public void changeSelection(int rowIndex, boolean force, boolean extend) {
        if (!changeSelectionCheck(rowIndex, force, extend)) return;
        if (!restoringSelectedDocuments && viewersPanel.hasUnsavedChanges()) {
            if (!viewersPanel.clear()) {
                return;
            }
        }
        if (extend) {
            selectionModel.setLeadSelectionIndex(rowIndex);
        } else if (rowIndex == -1) {
            clearSelection();
        } else {
            super.changeSelection(rowIndex, 0, force, extend);
        }
    }

    /**
     * Forced changes always proceed; extending proceeds only when the row is not already the lead;
     * a plain change proceeds unless that row is already the only selected one. Clicking row 3
     * when only row 3 is selected is skipped, so no unsaved-changes prompt appears.
     */
    private boolean changeSelectionCheck(int rowIndex, boolean force, boolean extend) {
        if (force) {
            return true;
        }
        if (extend) {
            return rowIndex != selectionModel.getLeadSelectionIndex();
        }
        return getSelectedRowCount() != 1 || rowIndex != getSelectedRows()[0];
    }

    /**
     * Must run on the event dispatch thread; if any selected row has no document, the whole result
     * is null.
     */
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        EdtUtilities.assertEventDispatchThread();

        int[] rows = getSelectedRows();
        List<AnnotatedPluginDocument> selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (int row : rows) {
            AnnotatedPluginDocument documentForRow = getDocument(row);
            if (documentForRow == null) {
                return null;
            }
            selectedDocuments.add(documentForRow);
        }
        return selectedDocuments;
    }

    public DocumentList getDocuments() {
        return documentList;
    }

    public List<AnnotatedPluginDocument> getDocumentsCopy() {
        return DocumentList.DocumentListUtils.copyDocuments(documentList);
    }

    /**
     * Empty before the first model is built.
     */
    public List<AnnotatedPluginDocument> getFilteredDocuments() {
        return viewedDocuments != null ? viewedDocuments : Collections.<AnnotatedPluginDocument>emptyList();
    }

    /**
     * Uses the query's first value as the filter text, lowered to match matchesFilter.
     */
    public void filterBy(SearchQuery searchQuery) {
        currentFilter = ((String) searchQuery.getValues()[0]).toLowerCase();
        startCopyFilterAndSortSoon();
    }

    public void clearFilter() {
        currentFilter = "";
        startCopyFilterAndSortSoon();
    }

    /**
     * Total cascade offset of document windows opened while others were open; it is removed again
     * when a window opens alone or is saved on close.
     */
    private static int currentFramePositionShift = 0;

    /**
     * @param documents the documents to open in a document window.
     * @return The document frame that was opened.  Will return null if it could not open the frame.
     */
    public static ISeekDocumentFrame openDocumentsInNewWindow(GeneiousAction saveAction, List<AnnotatedPluginDocument> documents, MainMenuManager menuHelper, SplittableViewersPanel viewersPanel) {
        // A false answer from the unsaved-changes prompt means the user cancelled, and no window
        // opens.
        if (!SaveChangesPrompt.confirmUnsavedChanges(saveAction, "Your changes will only be present in the new window if you choose to save.",
                "Changes could not be saved. Do you want to open a new window that does not include the unsaved changes?", null)) {
            return null;
        }
        // A single document with an external viewer is exported to it and no window is opened, so
        // null is returned even on success.
        if (documents.size() == 1) {
            DocumentFileExporterAndExternalViewer viewer = ViewerLauncher.findViewer(documents.get(0));
            if (viewer != null) {
                try {
                    ViewerLauncher.exportAndView(viewer, documents.get(0).getDocumentOrThrow(IOException.class));
                } catch (IOException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Can't launch external viewer", null, Dialogs.DialogIcon.ERROR);
                }
                return null;
            }
        }
        // At least one viewer factory must be able to show the documents in a separate window, or
        // nothing opens.
        boolean canBeDisplayed = false;
        for (DocumentViewerFactory factory : DocumentViewerFactories.getFactories(documents, -1)) {
            if (factory.isDisplayableInSecondaryFrame()) {
                canBeDisplayed = true;
                break;
            }
        }
        if(!canBeDisplayed) {
            return null;
        }
        if (viewersPanel != null) {
            viewersPanel.sameDocumentsBeingOpenedInNewWindow();
        }
        final SplittableViewersPanel splittableViewersPanel = new SplittableViewersPanel(menuHelper, SaveChangesPrompt.ViewerLocation.DOCUMENT_FRAME);
        final ISeekDocumentFrame documentFrame = new ISeekDocumentFrame(splittableViewersPanel);
        documentFrame.setSize(docPreviewWidth, docPreviewHeight);
        // Both coordinates at -1 means no position has been stored, so the window is centred on
        // the main frame.
        if (docPreviewX == -1 && docPreviewY == -1) {
            Rectangle rect = GuiUtilities.getMainFrame().getBounds();
            docPreviewX = (int) (rect.getCenterX() - (docPreviewWidth / 2));
            docPreviewY = (int) (rect.getCenterY() - (docPreviewHeight / 2));
        } else {
            if (DocumentWindows.getDocumentFrameCount() > 1) { // new document is not the only one, so shift it a bit
                int shiftX = 15;
                int shiftY = 15;
                currentFramePositionShift += shiftX;
                docPreviewX += shiftX;
                docPreviewY += shiftY;
            } else {
                // When this is the only document window, the accumulated shift is removed to
                // return to the base position. With base 100,100, the second window opens at
                // 115,115 and the third at 130,130.
                docPreviewX -= currentFramePositionShift;
                docPreviewY -= currentFramePositionShift;
                currentFramePositionShift = 0;
            }
        }
        documentFrame.setLocation(docPreviewX, docPreviewY);
        // On Linux maximising is posted for later; elsewhere it is applied directly.
        if (docPreviewMaximised) {
            if (SystemUtilities.isLinux()) {
                delayedMaximiseForLinuxHack(documentFrame);
            } else {
                documentFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        }
        GuiUtilities.ensureWindowIsOnScreen(documentFrame);
        // Size and position are recorded only while the window is not maximised; on Mac it never
        // counts as maximised.
        documentFrame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                docPreviewMaximised = documentFrame.getExtendedState() == Frame.MAXIMIZED_BOTH && !SystemUtilities.isMac();
                if (!docPreviewMaximised) {
                    Dimension size = e.getComponent().getSize();
                    docPreviewWidth = (int) size.getWidth();
                    docPreviewHeight = (int) size.getHeight();
                }
            }

            public void componentMoved(ComponentEvent e) {
                docPreviewMaximised = documentFrame.getExtendedState() == Frame.MAXIMIZED_BOTH && !SystemUtilities.isMac();
                if (!docPreviewMaximised) {
                    Point point = e.getComponent().getLocation();
                    docPreviewX = point.x;
                    docPreviewY = point.y;
                }
            }
        });
        // On close, the base position without the cascade shift, the size and the maximised flag
        // are stored, and the viewers panel is disposed.
        documentFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                Preferences prefs = getPrefs();
                if (!docPreviewMaximised) {
                    prefs.putInt("docPreviewX", docPreviewX - currentFramePositionShift);
                    prefs.putInt("docPreviewY", docPreviewY - currentFramePositionShift);
                    prefs.putInt("docPreviewWidth", docPreviewWidth);
                    prefs.putInt("docPreviewHeight", docPreviewHeight);
                }
                prefs.putBoolean("docPreviewMaximised", docPreviewMaximised);
                splittableViewersPanel.dispose();
            }
        });

        // Once the viewers are ready, a window whose only viewer is the load-documents viewer is
        // disposed without being shown; otherwise it gets its menu bar and title and becomes
        // visible.
        splittableViewersPanel.setDocuments(documents, new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        List<DocumentViewerWrapper> viewers = splittableViewersPanel.getViewerWrappersWithSelectedFirst();
                        if (viewers.size() == 1 && viewers.get(0).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer) {
                            documentFrame.dispose();
                        } else {
                            menuHelper.assignDocumentFrameMenuBar(documentFrame);
                            documentFrame.setTitle(splittableViewersPanel.getNameForDocuments());
                            documentFrame.setVisible(true);
                        }
                    }
                });
            }
        });
        // Returned before the window is shown, and even when it is later disposed unshown.
        return documentFrame;
    }

    /**
     * Maximises after the pending events have run, once the frame has its size and location.
     */
    private static void delayedMaximiseForLinuxHack(final ISeekDocumentFrame d) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                d.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        });
    }

    /**
     * Refreshes the viewers of a document frame.
     */
    static final class FrameViewerRefresh
        implements Runnable
    {

        /**
         * Posts a FrameViewerRefresher built from this object to the event dispatch thread.
         */
        public void run()
        {
            Runnable refresher = new FrameViewerRefresher(this);
            SwingUtilities.invokeLater(refresher);
        }

        /**
         * Frame whose viewers are refreshed.
         */
        final ISeekDocumentFrame val$frame;

        FrameViewerRefresh(ISeekDocumentFrame frame)
        {
            val$frame = frame;
        }
    }

    /**
     * Loaded from preferences when the class initializes; -1 for both coordinates means no stored
     * position, and the size defaults to 800 by 600.
     */
    private static int docPreviewX = getPrefs().getInt("docPreviewX", -1), docPreviewY = getPrefs().getInt("docPreviewY", -1),
            docPreviewWidth = getPrefs().getInt("docPreviewWidth", 800), docPreviewHeight = getPrefs().getInt("docPreviewHeight", 600);
    private static boolean docPreviewMaximised = getPrefs().getBoolean("docPreviewMaximised", false);


    /**
     * Row index into the shown rows; an index outside them makes the list throw.
     */
    public AnnotatedPluginDocument getDocument(int row) {
        return viewedDocuments.get(row);
    }

    public int getFilteredDocumentCount() {
        return getFilteredDocuments().size();
    }

    /**
     * Counts documents before filtering, as of the last applied rebuild.
     */
    public int getUnfilteredDocumentCount() {
        return unfilteredDocumentCount;
    }

    /**
     * Writes an edited value through the model, keeping the selection on the same documents.
     */
    @Override
    public void setValueAt(Object value, int row, int columnViewIndex) {
        int columnModelIndex = convertColumnIndexToModel(columnViewIndex);
        // If the view column is the one the edit started on but now maps to a different model
        // column, because columns moved during the edit, the model column recorded at the start is
        // used: an edit begun at view 2 on model 5 still writes to model 5.
        if (columnViewIndex == this.editedColumnViewIndex && columnModelIndex != this.editedColumnModelIndex) {
            DebugLog.info("Changing edited column from " + columnModelIndex + " to " + this.editedColumnModelIndex + " to fix editing bug GEN-24260");
            columnModelIndex = this.editedColumnModelIndex;
        }
        editedColumnViewIndex = -1;
        saveSelectedDocuments();
        // Strings are checked with the jdom Verifier for characters not allowed in XML; a problem
        // shows a dialog and nothing is written.
        if (value instanceof String) {
            String error = Verifier.checkCharacterData((String) value);
            if (error != null) {
                Dialogs.showMessageDialog("Could not change value. " + error, "Could not Change Value");
                return;
            }
        }
        // The model write may reorder rows, so the selection saved above is reapplied.
        this.getModel().setValueAt(value, row, columnModelIndex);
        this.restoreSelectedDocuments();
    }

    private final DocumentListListener documentListListener = new DocumentListListener() {

        // Any change schedules a rebuild; only sequence changes also visit the open document
        // windows.
        public void documentChanged(final AnnotatedPluginDocument document, boolean hasSequenceChanged) {
            startCopyFilterAndSortSoon();
            // Document windows showing a document whose sequence changed get viewers of the new sequence.
            for (java.awt.Window window : hasSequenceChanged ? java.awt.Window.getWindows() : new java.awt.Window[0]) {
                if (window instanceof ISeekDocumentFrame && ((ISeekDocumentFrame) window).getDocumentPanel().isViewingDocument(document)) {
                    new FrameViewerRefresh((ISeekDocumentFrame) window).run();
                }
            }
        }

        public void documentRemoved(final AnnotatedPluginDocument document) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    // Runs on the event dispatch thread; viewers showing the removed document are
                    // cleared before the rebuild, and open document windows are rechecked.
                    if (viewersPanel.isViewingDocument(document))
                        viewersPanel.clear();
                    startCopyFilterAndSortSoon();
                    DocumentWindows.scheduleDocumentCheck();
                }
            });
        }

        public void documentAdded(AnnotatedPluginDocument document) {
            startCopyFilterAndSortSoon();
        }
    };

    /**
     * View and model column of the cell being edited, recorded when editing starts; the view index
     * is reset to -1 when editing ends or a value is written.
     */
    private int editedColumnViewIndex = -1;
    private int editedColumnModelIndex = -1;

    /**
     * JTable's two-argument editCellAt calls the three-argument version below, which also records
     * the column.
     */
    @Override
    public boolean editCellAt(int row, int column) {
        isEditing = true;
        return super.editCellAt(row, column);
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        editedColumnViewIndex = column;
        editedColumnModelIndex = convertColumnIndexToModel(column);
        DebugLog.debug("editedColumnViewIndex=" + editedColumnViewIndex + " editedColumnModelIndex=" + editedColumnModelIndex);
        isEditing = true;
        return super.editCellAt(row, column, e);
    }

    /**
     * The edited column is reset only after super, because JTable's editingStopped writes the
     * value through setValueAt, which reads it.
     */
    @Override
    public void editingStopped(ChangeEvent e) {
        isEditing = false;
        super.editingStopped(e);
        editedColumnViewIndex = -1;
    }

    /**
     * Cleared after super, as in editingStopped.
     */
    @Override
    public void editingCanceled(ChangeEvent e) {
        isEditing = false;
        super.editingCanceled(e);
        editedColumnViewIndex = -1;
    }

    /**
     * Read by modelListener, which cancels an open edit whenever the model changes.
     */
    private boolean isEditing;


}
