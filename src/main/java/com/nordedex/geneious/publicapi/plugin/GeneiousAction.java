/*
 * Wraps a GeneiousActionOptions in a Swing action: the constructor copies its name, description,
 * small icon and shortcut into the action's values, and setName, setDescription and setIcons each
 * update the options, then the Swing value, then fire a named property change. The options object
 * passed in is kept as it is, and placement, toolbar name and category are read from it on every
 * call. Nested classes add a selected state, a separator and a submenu, and two static helpers
 * filter and sort action lists for menus.
 */
package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A Swing action described by GeneiousActionOptions (menu, popup and toolbar placement, icons, shortcut).
 * Changes of name, description, icons and toggle state are announced as the property changes
 * "GeneiousActionName", "GeneiousActionDescription", "GeneiousActionIcon" and "GeneiousActionToggled".
 * The plain action does nothing when performed; callers subclass it.
 */
public class GeneiousAction extends AbstractAction {
    private final GeneiousActionOptions options;
    /**
     * Read once here, so getIdentifier keeps this value for the life of the action.
     */
    private final String identifier;

    public GeneiousAction(String name) {
        this(new GeneiousActionOptions(name));
    }

    public GeneiousAction(String name, String description) {
        this(new GeneiousActionOptions(name, description));
    }

    public GeneiousAction(String name, String description, Icons icons) {
        this(new GeneiousActionOptions(name, description, icons));
    }

    public GeneiousAction(GeneiousActionOptions options) {
        this.options = options;
        this.identifier = options.getIdentifier();
        putValue(NAME, options.getName());
        putValue(SHORT_DESCRIPTION, options.getDescription());
        // Icons are optional; without them SMALL_ICON is left unset.
        if (options.getIcons() != null) {
            putValue(SMALL_ICON, options.getIcons().getIcon16());
        }
        if (options.getShortcut() != null) {
            putValue(ACCELERATOR_KEY, options.getShortcut());
        }
    }

    /** A copy of another action's options, so that the copy can be placed elsewhere. */
    public GeneiousAction(GeneiousAction original) {
        // Only the copied options and the enabled flag are taken over; other values put on the
        // original, such as a toggle's selected state, are not.
        this(original.getOptions().copy());
        setEnabled(original.isEnabled());
    }

    /** Does nothing; subclasses give the action its job. */
    public void actionPerformed(ActionEvent e) {
    }

    public GeneiousActionOptions getOptions() {
        return options;
    }

    /** Stays the same for the life of the action; actions with equal identifiers share a menu item. */
    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return options.getName();
    }

    public GeneiousAction setName(String name) {
        // The old name is read before the options change so the event carries both; AbstractAction
        // sends no event when old and new are equal and non-null.
        String old = options.getName();
        options.setName(name);
        putValue(NAME, name);
        firePropertyChange("GeneiousActionName", old, name);
        return this;
    }

    public String getDescription() {
        return options.getDescription();
    }

    public GeneiousAction setDescription(String description) {
        String old = options.getDescription();
        options.setDescription(description);
        putValue(SHORT_DESCRIPTION, description);
        firePropertyChange("GeneiousActionDescription", old, description);
        return this;
    }

    public GeneiousAction setIcons(Icons icons) {
        Icons old = options.getIcons();
        options.setIcons(icons);
        // Null is allowed and clears SMALL_ICON; the old Icons object is still reported in the
        // event.
        putValue(SMALL_ICON, icons == null ? null : icons.getIcon16());
        firePropertyChange("GeneiousActionIcon", old, icons);
        return this;
    }

    public GeneiousActionOptions.MainMenu getMainMenuLocation() {
        return options.getMainMenuLocation();
    }

    public GeneiousAction setMainMenuLocation(GeneiousActionOptions.MainMenu location) {
        // Unlike the name, description and icon setters, placement setters fire no property
        // change.
        options.setMainMenuLocation(location);
        return this;
    }

    public GeneiousAction setMainMenuLocation(GeneiousActionOptions.MainMenu location, double position) {
        options.setMainMenuLocation(location, position);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean inPopupMenu) {
        options.setInPopupMenu(inPopupMenu);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean inPopupMenu, double position) {
        options.setInPopupMenu(inPopupMenu, position);
        return this;
    }

    public KeyStroke getShortcut() {
        return options.getShortcut();
    }

    public boolean isInPopupMenu() {
        return options.isInPopupMenu();
    }

    public boolean isInMainToolbar() {
        return options.isInMainToolbar();
    }

    public boolean isProOnly() {
        return options.isProOnly();
    }

    public GeneiousActionOptions.Category getCategory() {
        return options.getCategory();
    }

    /** A menu item (a check box item for a ToggleAction) that runs this action. */
    public JComponent asMenuItem() {
        JMenuItem item = new JMenuItem(this);
        item.setToolTipText(getDescription());
        return item;
    }

    /** A toolbar button that runs this action, labelled with the toolbar name. */
    public AbstractButton asToolbarButton() {
        JButton button = new JButton(this);
        // The label comes from the options' toolbar name, replacing the NAME text that JButton
        // took from the action.
        button.setText(options.getToolbarName());
        button.setFocusable(false);
        if (options.getIcons() != null) {
            // With icons, the 24-pixel icon replaces the small one and the text sits centred below
            // it.
            button.setIcon(options.getIcons().getIcon24());
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        return button;
    }

    public String toString() {
        return getName();
    }

    /** The actions shown in a popup menu, in their popup order. */
    public static List<GeneiousAction> getActionsInPopupMenuOrder(List<? extends GeneiousAction> actions) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for (GeneiousAction action : actions) {
            if (action != null && action.isInPopupMenu()) {
                result.add(action);
            }
        }
        // Sorted by popup position, lowest first; the sort is stable, so positions 2.0, 0.5, 2.0
        // give the 0.5 action first and then the two 2.0 actions in their input order. Null
        // entries were skipped above.
        Collections.sort(result, Comparator.comparingDouble(a -> a.getOptions().getPopupMenuPosition()));
        return result;
    }

    /** The actions that have a main menu location, in their menu order. */
    public static List<GeneiousAction> getActionsInMainMenuOrder(List<? extends GeneiousAction> actions) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for (GeneiousAction action : actions) {
            // NotPresent marks an action kept out of the main menu; null entries are skipped.
            if (action != null && action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                result.add(action);
            }
        }
        // Lowest main-menu position first, with ties left in input order.
        Collections.sort(result, Comparator.comparingDouble(a -> a.getOptions().getMainMenuPosition()));
        return result;
    }

    /** An action with a selected state; performing it flips the state and calls actionToggled. */
    public static abstract class ToggleAction extends GeneiousAction {
        /**
         * Starts false; this field is what the menu items, buttons and actionPerformed read.
         */
        private boolean selected;

        public ToggleAction(GeneiousActionOptions options) {
            super(options);
        }

        public ToggleAction(String name) {
            super(name);
        }

        public abstract void actionToggled(ActionEvent e, boolean isSelected);

        public void actionPerformed(ActionEvent e) {
            // The state is flipped before actionToggled runs, so the callback gets the new state:
            // an unselected action passes true.
            setSelected(!selected);
            actionToggled(e, selected);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            boolean old = this.selected;
            this.selected = selected;
            // SELECTED_KEY lets Swing buttons bound to this action follow the state; the named
            // event then tells listeners of GeneiousAction, and equal values send none.
            putValue(SELECTED_KEY, selected);
            firePropertyChange("GeneiousActionToggled", old, selected);
        }

        public JComponent asMenuItem() {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(this);
            // Set from the field so that a newly built item shows the current state.
            item.setSelected(selected);
            return item;
        }

        public AbstractButton asToolbarButton() {
            JToggleButton button = new JToggleButton(this);
            button.setText(getOptions().getToolbarName());
            button.setFocusable(false);
            button.setSelected(selected);
            if (getOptions().getIcons() != null) {
                button.setIcon(getOptions().getIcons().getIcon24());
                button.setVerticalTextPosition(SwingConstants.BOTTOM);
                button.setHorizontalTextPosition(SwingConstants.CENTER);
            }
            return button;
        }
    }

    /** A separator between groups of actions. */
    public static class Divider extends GeneiousAction {
        public Divider() {
            // The name "-" is what getName and toString return; only asMenuItem is replaced by a
            // separator, and the toolbar button is the inherited one.
            super(new GeneiousActionOptions("-"));
        }

        public JComponent asMenuItem() {
            return new JPopupMenu.Separator();
        }
    }

    /** An action that opens a submenu of other actions. */
    public static class SubMenu extends GeneiousAction {
        private List<GeneiousAction> subMenuActions;

        public SubMenu(GeneiousActionOptions options, List<? extends GeneiousAction> subMenuActions) {
            super(options);
            // The list is copied, so later changes to the caller's list do not reach the submenu;
            // a null list throws NullPointerException here and in setSubMenuActions.
            this.subMenuActions = new ArrayList<GeneiousAction>(subMenuActions);
        }

        public void setSubMenuActions(List<? extends GeneiousAction> subMenuActions) {
            this.subMenuActions = new ArrayList<GeneiousAction>(subMenuActions);
        }

        public List<GeneiousAction> getSubMenuActions() {
            // The read-only view wraps the current list, so a view taken before setSubMenuActions
            // keeps showing the old actions.
            return Collections.unmodifiableList(subMenuActions);
        }

        /** Icons of the toolbar button that pops the submenu up. */
        public Icons getPopupIcons() {
            return getOptions().getIcons();
        }

        public JComponent asMenuItem() {
            // Each call builds a new JMenu from the actions held at that moment, and a nested
            // SubMenu becomes a nested menu through its own asMenuItem.
            JMenu menu = new JMenu(getName());
            if (getOptions().getIcons() != null) {
                menu.setIcon(getOptions().getIcons().getIcon16());
            }
            for (GeneiousAction action : subMenuActions) {
                menu.add(action.asMenuItem());
            }
            return menu;
        }

        public AbstractButton asToolbarButton() {
            final AbstractButton button = super.asToolbarButton();
            button.setText(getOptions().getToolbarName());
            // Each click builds a new popup from the actions held at that moment and shows it just
            // below the button; the button still has this action too, whose inherited
            // actionPerformed does nothing.
            button.addActionListener(e -> {
                JPopupMenu popup = new JPopupMenu();
                for (GeneiousAction action : subMenuActions) {
                    popup.add(action.asMenuItem());
                }
                popup.show(button, 0, button.getHeight());
            });
            return button;
        }
    }
}
