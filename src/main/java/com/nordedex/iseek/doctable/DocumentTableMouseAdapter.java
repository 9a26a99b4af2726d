package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The mouse handling of the document table's rows: a click selects the row, a Ctrl (Cmd on Mac) click
 * adds or removes it, a Shift click extends the selection from the nearest selected row; a right click
 * (popup trigger) selects the row if needed and shows the row menu; a double click opens the selected
 * documents in a new window; dragging selected rows starts a drag of the documents.
 */
class DocumentTableMouseAdapter extends MouseAdapter {
    private static final int DRAG_THRESHOLD = 5;

    private final DocumentTable table;
    private final MainMenuManager menuHelper;
    private final boolean editable;
    private SplittableViewersPanel viewersPanel;
    private Point pressPoint;
    private int pendingSingleSelectRow = -1;
    private boolean dragStarted;

    DocumentTableMouseAdapter(DocumentTable table, MainMenuManager menuHelper, boolean editable) {
        this.table = table;
        this.menuHelper = menuHelper;
        this.editable = editable;
    }

    void setViewersPanel(SplittableViewersPanel viewersPanel) {
        this.viewersPanel = viewersPanel;
    }

    private static boolean isToggleDown(MouseEvent e) {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        return (e.getModifiersEx() & mask) != 0;
    }

    public void mousePressed(MouseEvent e) {
        table.requestFocusInWindow();
        Point p = e.getPoint();
        pressPoint = p;
        dragStarted = false;
        pendingSingleSelectRow = -1;
        int row = table.rowAtPoint(p);
        table.mouseClickedAt(p);
        if (e.isPopupTrigger()) {
            showPopup(e, row);
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        if (row < 0) {
            table.changeSelection(-1, false, false);
            return;
        }
        if (e.isShiftDown()) {
            table.setSelectionAnchorToNearestTo(row);
            table.changeSelection(row, false, true);
        } else if (isToggleDown(e)) {
            table.changeSelection(row, true, false);
        } else if (table.isRowSelected(row)) {
            // The row may be the start of a drag of the whole selection, so the selection is reduced
            // to this row only on release without a drag.
            pendingSingleSelectRow = row;
        } else {
            table.changeSelection(row, false, false);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e, table.rowAtPoint(e.getPoint()));
            return;
        }
        if (pendingSingleSelectRow >= 0 && !dragStarted) {
            table.changeSelection(pendingSingleSelectRow, false, false);
        }
        pendingSingleSelectRow = -1;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && table.rowAtPoint(e.getPoint()) >= 0
                && table.getSelectedRowCount() > 0) {
            DocumentTable.openDocumentsInNewWindow(viewersPanel == null ? null : viewersPanel.getSaveAction(),
                    table.getSelectedDocuments(), menuHelper, viewersPanel);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (dragStarted || pressPoint == null || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        int row = table.rowAtPoint(pressPoint);
        if (row < 0 || !table.isRowSelected(row) || pressPoint.distance(e.getPoint()) < DRAG_THRESHOLD) {
            return;
        }
        dragStarted = true;
        TransferHandler handler = table.getTransferHandler();
        if (handler != null) {
            // exportAsDrag takes one action (COPY, MOVE or LINK) and drops any other as NONE. The drop
            // target copies where a move is not allowed (between databases).
            boolean canMove = (handler.getSourceActions(table) & TransferHandler.MOVE) != 0;
            handler.exportAsDrag(table, e, canMove ? TransferHandler.MOVE : TransferHandler.COPY);
        }
    }

    private void showPopup(MouseEvent e, int row) {
        if (row >= 0 && !table.isRowSelected(row)) {
            table.changeSelection(row, false, false);
        }
        table.doPopup(table, e.getX(), e.getY());
    }
}
