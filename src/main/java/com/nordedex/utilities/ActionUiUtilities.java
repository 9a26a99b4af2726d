package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import java.util.List;

/**
 * Menus and tool tips for the program's actions.
 */
public class ActionUiUtilities {

    /**
     * A popup menu of the actions in the given order. When there are more than {@code maxItemsBeforeMore}, the rest
     * go into a "More" submenu.
     */
    public static JPopupMenu createPopupMenu(List<? extends GeneiousAction> actions, int maxItemsBeforeMore) {
        JPopupMenu menu = new JPopupMenu();
        JMenu more = null;
        int count = 0;
        for (GeneiousAction action : actions) {
            if (action == null) {
                continue;
            }
            JComponent item = action.asMenuItem();
            if (count < maxItemsBeforeMore) {
                menu.add(item);
            } else {
                if (more == null) {
                    more = new JMenu("More");
                    menu.add(more);
                }
                more.add(item);
            }
            count++;
        }
        return menu;
    }

    /** The action's description followed by its shortcut, e.g. "Delete the selection (Delete)". */
    public static String getToolTipText(GeneiousAction action) {
        String description = action.getDescription();
        if (description == null || description.isEmpty()) {
            description = action.getName();
        }
        KeyStroke shortcut = action.getShortcut();
        if (shortcut == null) {
            return description;
        }
        return description + " (" + GuiUtilities.getStringForKeyStroke(shortcut) + ")";
    }
}
