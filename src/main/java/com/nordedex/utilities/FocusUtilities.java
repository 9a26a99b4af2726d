package com.nordedex.utilities;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Where the keyboard focus is.
 */
public class FocusUtilities {
    private static volatile Component lastFocusedInTrackedWindow = null;

    /**
     * Remembers the focused component of the window while the window is inactive, so hasFocus and containsFocus
     * still answer for it then (e.g. while a menu or dialog of the program is up).
     */
    public static void trackFocus(final Window window) {
        window.addWindowFocusListener(new WindowAdapter() {
            public void windowLostFocus(WindowEvent e) {
                lastFocusedInTrackedWindow = window.getMostRecentFocusOwner();
            }

            public void windowGainedFocus(WindowEvent e) {
                lastFocusedInTrackedWindow = null;
            }
        });
    }

    private static Component getFocusOwner() {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return owner != null ? owner : lastFocusedInTrackedWindow;
    }

    /** True when the component has the focus. */
    public static boolean hasFocus(Component component) {
        return component != null && getFocusOwner() == component;
    }

    /** True when the component or one inside it has the focus. */
    public static boolean containsFocus(Component component) {
        Component owner = getFocusOwner();
        return component != null && owner != null && isAncestorOf(component, owner);
    }

    /** True when the component is the ancestor itself or lies inside it (also through popup menus' invokers). */
    public static boolean isAncestorOf(Component ancestor, Component component) {
        if (ancestor == null || component == null) {
            return false;
        }
        for (Component c = component; c != null; c = c instanceof javax.swing.JPopupMenu ? ((javax.swing.JPopupMenu) c).getInvoker() : c.getParent()) {
            if (c == ancestor) {
                return true;
            }
        }
        return SwingUtilities.isDescendingFrom(component, ancestor);
    }
}
