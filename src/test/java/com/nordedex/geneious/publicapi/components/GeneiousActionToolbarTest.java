package com.nordedex.geneious.publicapi.components;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.prefs.Preferences;

import org.junit.Test;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

public class GeneiousActionToolbarTest {

    /**
     * The main menu adds a submenu's button with addButton and takes it away with removeAction when a
     * later child (e.g. an aligner) rebuilds the submenu; a button left behind shows Align/Assemble twice.
     */
    @Test
    public void removeActionTakesAwayTheSubmenuButtonAddedByAddButton() {
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(GeneiousActionToolbarTest.class), false, true);
        GeneiousAction.SubMenu subMenu = new GeneiousAction.SubMenu(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS,
                Collections.<GeneiousAction>emptyList());
        toolbar.addButton(subMenu.asToolbarButton(), true);
        assertEquals(1, toolbar.getComponentCount());
        toolbar.removeAction(subMenu);
        assertEquals(0, toolbar.getComponentCount());
    }
}
