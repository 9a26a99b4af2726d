/*
 * Keeps a list of the services selected in the main window and a cursor into it, and drives the
 * back and forward menu actions from that cursor. The static hooks reach the most recently
 * constructed helper through instance, and do nothing before one exists. record adds a new
 * selection after the cursor. go moves the cursor and reselects that service with navigating set,
 * so the selection change it causes is not recorded again. addNavigationActions must run before
 * the actions appear in the menu.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import javax.swing.KeyStroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Back and forward navigation between the services (folders) selected in the main window, like a web browser's
 * history. Selecting a service through back/forward doesn't add to the history.
 */
public class ApplicationHelper {

    /**
     * The platform's menu shortcut modifier, so Back is that modifier plus '[' and Forward is that
     * modifier plus ']'.
     */
    private static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * The menu position 0.01 places Back just ahead of Forward (0.02) at the top of the View menu.
     */
    public static final GeneiousActionOptions backShortcut = new GeneiousActionOptions("Back", "Go back to the previous selection")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, MENU_MASK))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.01);

    public static final GeneiousActionOptions forwardShortcut = new GeneiousActionOptions("Forward", "Go forward to the next selection")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, MENU_MASK))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.02);

    /**
     * Once a 51st entry is added, the oldest entry is dropped.
     */
    static final int MAX_HISTORY = 50;

    private static ApplicationHelper instance;

    private final MainMenuManager menuManager;
    private final MainFrameHelper mainFrameHelper;
    private final List<ServiceEvents> history = new ArrayList<ServiceEvents>();
    /**
     * -1 while the history is empty; otherwise the index of the current entry.
     */
    private int position = -1;
    /**
     * True only while go is changing the selection, so record skips that change.
     */
    private boolean navigating = false;

    private final GeneiousAction backAction = new GeneiousAction(backShortcut) {
        public void actionPerformed(ActionEvent e) {
            go(-1);
        }
    };

    private final GeneiousAction forwardAction = new GeneiousAction(forwardShortcut) {
        public void actionPerformed(ActionEvent e) {
            go(1);
        }
    };

    public ApplicationHelper(MainMenuManager menuManager, MainFrameHelper mainFrameHelper) {
        this.menuManager = menuManager;
        this.mainFrameHelper = mainFrameHelper;
        instance = this;
    }

    public void addNavigationActions() {
        menuManager.addAction(backAction);
        menuManager.addAction(forwardAction);
        // Both actions start disabled, because position is still -1.
        updateActions();
    }

    /** The selected service changed: records it in the history and updates the actions. */
    public static void updateNavigationActions() {
        ApplicationHelper helper = instance;
        if (helper != null) {
            helper.record(helper.mainFrameHelper.getSelectedService());
        }
    }

    /** The document selection changed within the selected service. */
    public static void selectionChanged() {
        ApplicationHelper helper = instance;
        if (helper != null) {
            helper.updateActions();
        }
    }

    synchronized void record(ServiceEvents service) {
        // These cases only refresh the enabled state; the history is left unchanged.
        if (service == null || navigating) {
            updateActions();
            return;
        }
        // Identity comparison: selecting the current service again does not add a duplicate entry.
        if (position >= 0 && history.get(position) == service) {
            updateActions();
            return;
        }
        // A new selection drops the forward history.
        while (history.size() > position + 1) {
            history.remove(history.size() - 1);
        }
        history.add(service);
        // Because position is recomputed from the size, it stays valid after the first entry is
        // removed.
        if (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        position = history.size() - 1;
        updateActions();
    }

    private void go(int step) {
        ServiceEvents target;
        synchronized (this) {
            int newPosition = position + step;
            // A step past either end is ignored. Example: position 0 with step -1 gives -1, so
            // nothing happens.
            if (newPosition < 0 || newPosition >= history.size()) {
                return;
            }
            position = newPosition;
            target = history.get(position);
        }
        // Clearing in finally makes record work again even when setSelectedServices throws.
        navigating = true;
        try {
            mainFrameHelper.setSelectedServices(Collections.singletonList(target), null, false);
        } finally {
            navigating = false;
        }
        updateActions();
    }

    synchronized boolean canGoBack() {
        return position > 0;
    }

    synchronized boolean canGoForward() {
        // The position >= 0 check covers an empty history, where size - 1 is -1.
        return position >= 0 && position < history.size() - 1;
    }

    private void updateActions() {
        backAction.setEnabled(canGoBack());
        forwardAction.setEnabled(canGoForward());
    }
}
