package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Builds and shows the table's context menu at point (x, y) of the given component.
 */
class DocumentTable$13
    implements Runnable
{

    public void run()
    {
        // The bounds check applies only when the menu was raised on the table itself. From another
        // component, x and y are still used as table coordinates below.
        if(!this$0.contains(val$x, val$y) && val$component == this$0)
            return;
        // Swing's popup show() needs the invoker on screen, and it may have been hidden since the
        // click.
        if(!val$component.isShowing())
            return;
        // A menu raised from another component should not act on earlier rows, so the selection is
        // cleared.
        if(val$component != this$0)
            this$0.clearSelection();
        final Point p = new Point(val$x, val$y);
        final int row = this$0.rowAtPoint(p);
        final int col = this$0.columnAtPoint(p);
        boolean isSomethingSelected = this$0.getSelectedRowCount() > 0;
        JPopupMenu popupMenu = new GPopupMenu();
        List visibleActions = new ArrayList();
        List subMenus = new ArrayList();
        // Semi-disabled actions are left out. Submenus are collected separately so they follow the
        // plain actions.
        for(GeneiousAction action : this$0.menuHelper.getTablePopupActions())
            if(!(action instanceof NordedexAction) || !((NordedexAction)action).isSemiDisabled())
                if(action instanceof GeneiousAction.SubMenu)
                    subMenus.add(action);
                else
                    visibleActions.add(action);

        this$0.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(visibleActions), popupMenu);
        boolean allDisabled = true;
        for(Iterator iterator = visibleActions.iterator(); iterator.hasNext();)
        {
            GeneiousAction action = (GeneiousAction)iterator.next();
            if(action.isEnabled())
            {
                allDisabled = false;
                break;
            }
        }

        // The separator after plain actions appears only if at least one is enabled. With no plain
        // actions there is none.
        if(!allDisabled)
            popupMenu.addSeparator();
        this$0.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(subMenus), popupMenu);
        // Separates the actions from the cell items that follow. An empty menu gets no leading
        // separator.
        if(popupMenu.getComponentCount() > 0)
            popupMenu.addSeparator();
        boolean needsSeparator = false;
        // rowAtPoint and columnAtPoint give -1 off the table. Icon columns and null cells get no
        // Copy item.
        if(row >= 0 && col >= 0 && this$0.getColumnClass(col) != DocumentIcon.class && this$0.getValueAt(row, col) != null)
        {
            JMenuItem item = new JMenuItem(new AbstractAction("Copy " + this$0.getColumnName(col)) {

                public void actionPerformed(ActionEvent e)
                {
                    this$1.this$0.copyCellContents(p);
                }

                final DocumentTable$13 this$1;

            
            {
                this$1 = DocumentTable$13.this;
            }
            });
            // Cell items are enabled by whether any row is selected, not by whether the clicked
            // row is.
            item.setEnabled(isSomethingSelected);
            popupMenu.add(item);
            needsSeparator = true;
        }
        if(row >= 0 && col >= 0 && this$0.isCellEditable(row, col) && this$0.isCellEditable(row, col))
        {
            JMenuItem editItem = new JMenuItem(new AbstractAction("Edit " + this$0.getColumnName(col)) {

                public void actionPerformed(ActionEvent e)
                {
                    this$1.this$0.editCellAt(row, col);
                }

                final DocumentTable$13 this$1;

            
            {
                this$1 = DocumentTable$13.this;
            }
            });
            editItem.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
            editItem.setEnabled(isSomethingSelected);
            popupMenu.add(editItem);
            needsSeparator = true;
        }
        if(row >= 0 && col >= 0 && this$0.editable)
        {
            JMenuItem customColorItem = new JMenuItem(new AbstractAction("Set Document Color...") {

                public void actionPerformed(ActionEvent e)
                {
                    this$1.this$0.changeColorOfDocuments();
                }

                final DocumentTable$13 this$1;

            
            {
                this$1 = DocumentTable$13.this;
            }
            });
            customColorItem.setIcon(IconUtilities.getIcons("colorPalette_16.png").getIcon16());
            customColorItem.setEnabled(isSomethingSelected);
            popupMenu.add(customColorItem);
            needsSeparator = true;
        }
        // True only if at least one of the three cell items was added.
        if(needsSeparator)
            popupMenu.addSeparator();
        JMenuItem item = new JMenuItem(this$0.cutAction);
        popupMenu.add(item);
        item.setEnabled(isSomethingSelected && this$0.cutAction.isEnabled());
        JMenuItem copyItem = new JMenuItem(this$0.copyAction);
        popupMenu.add(copyItem);
        copyItem.setEnabled(isSomethingSelected);
        // Plural unless exactly one row is selected. 1 gives "Copy Document"; 0 or 3 give "Copy
        // Documents".
        copyItem.setText("Copy Document" + (this$0.getSelectedRows().length != 1 ? "s" : ""));
        popupMenu.add(new JMenuItem(this$0.pasteAction));
        popupMenu.add(new JMenuItem(this$0.pasteWithoutAnnotationsAction));
        popupMenu.add(new JMenuItem(this$0.pasteReverseComplementAction));
        item = new JMenuItem(this$0.deleteAction);
        popupMenu.add(item);
        item.setEnabled(isSomethingSelected && this$0.deleteAction.isEnabled());
        // Restore is offered only in the deleted items folder.
        if(this$0.isDeletedItemsFolder)
        {
            item = new JMenuItem(this$0.restoreFromDeletedItems);
            popupMenu.add(item);
            item.setEnabled(isSomethingSelected && this$0.restoreFromDeletedItems.isEnabled());
        }
        JMenuItem selectAllItem = new JMenuItem("Select All");
        selectAllItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                this$1.this$0.selectAll();
            }

            final DocumentTable$13 this$1;

            
            {
                this$1 = DocumentTable$13.this;
            }
        });
        popupMenu.add(selectAllItem);
        JMenuItem unreadItem = new JMenuItem(this$0.unreadAction);
        popupMenu.add(unreadItem);
        unreadItem.setEnabled(isSomethingSelected);
        // Both read-status items are always added but are shown only when isReadStatusInSelection
        // reports their status.
        unreadItem.setVisible(this$0.isReadStatusInSelection(true));
        JMenuItem readItem = new JMenuItem(this$0.readAction);
        popupMenu.add(readItem);
        readItem.setEnabled(isSomethingSelected);
        readItem.setVisible(this$0.isReadStatusInSelection(false));
        // On Mac the menu opens 2 pixels right of and 5 pixels above the point.
        if(SystemUtilities.isMac())
            popupMenu.show(val$component, val$x + 2, val$y - 5);
        else
            popupMenu.show(val$component, val$x, val$y);
    }

    final DocumentTable this$0;
    final JComponent val$component;
    final int val$x;
    final int val$y;

    DocumentTable$13(DocumentTable table, int x, int y, JComponent component)
    {
        this$0 = table;
        val$x = x;
        val$y = y;
        val$component = component;
    }
}
