package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.ActionUiUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import unnamed.DebugLog;

/**
 * A registry of main menu items and toolbar buttons.
 *
 */
class ActionMenuRegistry {

    /**
     * The menu is keyed by action identifier. Allows reuse of actions, so several actions
     * with the same identifier share one menu item.
     */
    final HashMap<String, List<GeneiousAction>> menuActionsById = new HashMap<String, List<GeneiousAction>>();
    /**
     * Invariant: every action in an id's list in menuActionsById maps here to the same component
     * that menuComponentsById holds for that id, so actions sharing an id share one menu item.
     */
    final HashMap<String, JComponent> menuComponentsById = new HashMap<String, JComponent>();
    final HashMap<GeneiousAction, JComponent> menuComponentsByAction = new HashMap<GeneiousAction, JComponent>();

    final HashMap<String, List<GeneiousAction>> toolbarActionsById = new HashMap<String, List<GeneiousAction>>();
    final HashMap<String, AbstractButton> toolbarButtonsById = new HashMap<String, AbstractButton>();
    final HashMap<GeneiousAction, AbstractButton> toolbarButtonsByAction = new HashMap<GeneiousAction, AbstractButton>();

    /**
     * Only ever added to, through markDisabled; nothing in this class removes an action from the
     * set.
     */
    private Set<GeneiousAction> disabledActions = new HashSet<GeneiousAction>();
    /**
     * Holds at most one action per identifier; a later registerPendingAction for the same id
     * replaces the earlier one.
     */
    private Map<String, GeneiousAction> pendingActionsById = new HashMap<String, GeneiousAction>();

    private final ServiceActionCache actionCache = new ServiceActionCache();

    /**
     * listens to GeneiousAction property changes and updates the selection, text,
     * icon and tooltip of the matching menu item and toolbar button.
     */
    final PropertyChangeListener actionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            GeneiousAction action = (GeneiousAction) evt.getSource();
            AbstractButton toolbarButton = toolbarButtonsByAction.get(action);
            JComponent menuItem = menuComponentsByAction.get(action);
            // asMenuItem may return a component that is not a JMenuItem; such components get no
            // updates from this listener.
            JMenuItem menuItem4 = menuItem instanceof JMenuItem ? (JMenuItem) menuItem : null;

            if (action instanceof GeneiousAction.ToggleAction && evt.getPropertyName().equals("GeneiousActionToggled")) {
                // Several actions can share one item, so only the action the item currently runs
                // may change its selection. Name, icon and description updates below have no such
                // check and apply from any action sharing the id.
                if (menuItem4!=null && menuItem4.getAction()==action)
                    menuItem4.setSelected(((GeneiousAction.ToggleAction) action).isSelected());
                if (toolbarButton!=null && toolbarButton.getAction()==action) {
                    GeneiousAction.ToggleAction tAction = ((GeneiousAction.ToggleAction) action);
                    toolbarButton.getModel().setSelected(tAction.isSelected());
                    // The painted border is what shows a toolbar toggle as selected.
                    toolbarButton.setBorderPainted(tAction.isSelected());
                }
            }

            if (evt.getPropertyName().equals("GeneiousActionName")) {
                if (menuItem4!=null)
                    menuItem4.setText(action.getName());
                if (toolbarButton!=null)
                    toolbarButton.setText(action.getName());
            }
            if (evt.getPropertyName().equals("GeneiousActionIcon")) {
                if (menuItem4!=null)
                    updateButtonIcon(menuItem4, action.getOptions().getIcons());
                if (toolbarButton!=null) {
                    Icons icons = action.getOptions().getIcons();
                    // SubMenu toolbar buttons show the popup icons rather than the action's option
                    // icons.
                    if(action instanceof GeneiousAction.SubMenu) {
                        icons = ((GeneiousAction.SubMenu)action).getPopupIcons();
                    }
                    updateButtonIcon(toolbarButton, icons);
                }
            }
            if (evt.getPropertyName().equals("GeneiousActionDescription")) {
                if (menuItem4!=null)
                    menuItem4.setToolTipText(action.getDescription());
                if (toolbarButton!=null)
                    toolbarButton.setToolTipText(ActionUiUtilities.getToolTipText(action));
            }
        }
    };


    private static void updateButtonIcon(AbstractButton button, Icons icons) {
        Icon existingIcon = button.getIcon();
        if (existingIcon != null)
            applyIcon(existingIcon,button,icons);
    }

    /**
     * The button must already have an icon, since its width picks the size. For example, a 32
     * pixel wide icon at scale factor 2.0 asks for the 16 pixel icon. If no icon exists at that
     * size, the current icon stays.
     */
    private static void applyIcon(Icon existingIcon, AbstractButton button, Icons icons) {
        // pick the icon matching the current (unscaled) size of the button's icon
        Icon i = icons.getIcon((int)(existingIcon.getIconWidth()/ GuiUtilities.getScaleFactor()));
        if (i != null) {
            button.setIcon(i);
        }
    }

    private MainMenuManager host;

    public ActionMenuRegistry(MainMenuManager host) {
        this.host = host;
    }

    /**
     * Updates input and action map with accelerators, so the menu items
     * will behave as if they were real menuitems, even when hidden from the menubar.
     *
     */
    @SuppressWarnings("serial")
	private class DummyMenuItem extends JMenuItem {

        /**
         * The action must be a GeneiousAction. It is stored in the host action map under its
         * identifier, which is the value the input map bindings point to.
         */
        private DummyMenuItem(Action action) {
            super(action);
            GeneiousAction geneiousAction = (GeneiousAction) action;
            String actionId = geneiousAction.getIdentifier();
            host.getActionMap().put(actionId, action);
            if (geneiousAction.getShortcut() != null)
                setAccelerator(geneiousAction.getShortcut()); // copies the accelerator also into the inputmap
            // does NOT set geneiousaction's accel
        }

        @Override
        public void setAccelerator(KeyStroke keyStroke) {
            // super.setAccelerator runs last, so getAccelerator still returns the old keystroke
            // here and its input map entry can be removed.
            if (getAccelerator() != null) {
                host.getInputMap().remove(getAccelerator());
            }
            if (keyStroke != null) {
                String id = ((GeneiousAction) getAction()).getIdentifier();
                host.getInputMap().put(keyStroke, id);
            }
            super.setAccelerator(keyStroke);
        }

    }

    /**
     * Adds given action into the menubar. If action has already been added, nothing is done.
     * If there is a different action with the same identifier, the action is registered
     * against the existing menu item.
     *
     * @return the newly created menu item, or null if no new item was created
     */
    JComponent addToMenu(GeneiousAction action, Character shortKey) {
        String actionId = action.getIdentifier();
        JComponent menuItem = null;

        // Only the first registration of an identifier creates a component. Actions not shown in
        // the main menu still get a hidden item, so their shortcuts keep working.
        if (!menuComponentsByAction.containsKey(action) && !menuActionsById.containsKey(actionId)) {
            /**
             * no menu action with same identifier is there. add new item.
             */
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent)
                menuItem = action.asMenuItem();
            else
                menuItem = new DummyMenuItem(action);// give an accelerator key if available
            // Disabled state is applied at creation, because updateAction only re-enables
            // components that already exist.
            if (disabledActions.contains(action)) {
                menuItem.setEnabled(false);
            }

            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                if (menuItem instanceof JMenuItem) {
                    // With no explicit shortKey the host picks a mnemonic within the target menu.
                    // An explicit one is set directly and reserved with the host for that menu
                    // location.
                    if (shortKey == null)
                        this.host.createMnemonic(this.host.getMenuNames().get(action.getMainMenuLocation()), menuItem);
                    else {//manually manage shortkeys
                        ((JMenuItem) menuItem).setMnemonic(shortKey);
                        this.host.reserveMnemonic(action.getMainMenuLocation(), "" + shortKey);
                    }
                }

            }

            menuComponentsByAction.put(action, menuItem);
            menuComponentsById.put(actionId, menuItem);
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);
            menuActionsById.put(actionId, actions);
        } else if (!menuComponentsByAction.containsKey(action) && menuActionsById.containsKey(actionId)) {
            // there is another item with same id - dont add it
            menuComponentsByAction.put(action, menuComponentsById.get(actionId));
            menuActionsById.get(actionId).add(action);
        } else if (menuComponentsByAction.containsKey(action)) {
            // we already have this one - don't add it
            DebugLog.warn("action already in menu!! " + actionId);
        } else {
            DebugLog.warn("hmm, something is not right here...(add) " + actionId);
        }
        return menuItem;
    }

    /**
     * Adds given action into the toolbar. If action has already been added, nothing is done.
     * If there is a different action with the same identifier, the action is registered
     * against the existing button.
     *
     * @return the newly created button, or null if no new button was created
     */
    AbstractButton addToToolbar(GeneiousAction action) {
        String actionId = action.getIdentifier();
        AbstractButton toolbarButton = null;

        // Same rules as addToMenu: one button per identifier, and later actions with that id share
        // it.
        if (!toolbarButtonsByAction.containsKey(action) && !toolbarActionsById.containsKey(actionId)) {
            /**
             * no toolbar action with same identifier is there. add new item.
             */
            toolbarButton = action.asToolbarButton();
            if (disabledActions.contains(action)) {
                toolbarButton.setEnabled(false);
            }
            toolbarButton.setToolTipText(ActionUiUtilities.getToolTipText(action));
            toolbarButtonsByAction.put(action, toolbarButton);
            toolbarButtonsById.put(actionId, toolbarButton);
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);
            toolbarActionsById.put(actionId, actions);
        } else if (!toolbarButtonsByAction.containsKey(action) && toolbarActionsById.containsKey(actionId)) {
            // there is another item with same id - dont add it
            toolbarButtonsByAction.put(action, toolbarButtonsById.get(actionId));
            toolbarActionsById.get(actionId).add(action);
        } else if (toolbarButtonsByAction.containsKey(action)) {
            // we already have this one - don't add it
            DebugLog.warn("action already in menu!! " + actionId);
        } else {
            DebugLog.warn("hmm, something is not right here...(add) " + actionId);
        }
        return toolbarButton;
    }

    /**
     * removes a button for the given action from the menu
     *
     * @return the removed Menu Item, or null if the item is still used by other actions
     */
    JComponent removeFromMenu(GeneiousAction action) {
        String actionId = action.getIdentifier();
        JComponent removedMenuItem = null;

        if (!menuComponentsByAction.containsKey(action)) {
            /* cant remove action, because it isn't there.. */
            DebugLog.warn("oops, cant remove action because it isnt in the menu.." + actionId);
        } else if (menuActionsById.get(actionId).size() == 1) {
            /* Completely remove actions */
            removedMenuItem = menuComponentsById.get(actionId);
            menuComponentsByAction.remove(action);
            menuActionsById.remove(actionId);
            menuComponentsById.remove(actionId);
        } else if (menuActionsById.get(actionId).size() > 1) {
            /* there are other items with same id - dont remove the button */
            menuComponentsByAction.remove(action);
            menuActionsById.get(actionId).remove(action);
        } else {
            DebugLog.warn("hmm, something is not right here...(remove) " + actionId);
        }
        return removedMenuItem;
    }

    /**
     * removes a button for the given action from the toolbar
     *
     * @return the removed toolbar button, or null if the button is still used by other actions
     */
    AbstractButton removeFromToolbar(GeneiousAction action) {
        String actionId = action.getIdentifier();
        AbstractButton removedToolbarButton = null;

        if (!toolbarButtonsByAction.containsKey(action)) {
            /* cant remove action, because it isn't there.. */
            DebugLog.warn("oops, cant remove action because it isnt in the toolbar.." + actionId);
        } else if (toolbarActionsById.get(actionId).size() == 1) {
            /* Completely remove actions */
            removedToolbarButton = toolbarButtonsById.get(actionId);
            toolbarButtonsByAction.remove(action);
            toolbarActionsById.remove(actionId);
            toolbarButtonsById.remove(actionId);
        } else if (toolbarActionsById.get(actionId).size() > 1) {
            /* there are other items with same id - dont remove the button */
            toolbarButtonsByAction.remove(action);
            toolbarActionsById.get(actionId).remove(action);
        } else {
            DebugLog.warn("hmm, something is not right here...(remove) " + actionId);
        }
        return removedToolbarButton;
    }

    /**
     * Updates the enabled state of the already added menu item and toolbar button
     * of an action that was marked as disabled, and (re)registers the property listener.
     *
     */
    void updateAction(GeneiousAction action) {
        String actionId = action.getIdentifier();

        JComponent menuItem = menuComponentsByAction.get(action);
        // Only actions marked disabled are touched here. Every other action only gets its listener
        // re-registered below.
        if (disabledActions.contains(action)) {
            if (!menuComponentsByAction.containsKey(action)) {
                /* cant enable action, because it isn't there.. */
                DebugLog.warn("oops, action not in menus.. cant enable " + actionId);
            } else if (menuActionsById.get(actionId).size() == 1) {
                /* Completely re-enable action (only one) */
                menuItem.setEnabled(action.isEnabled());
            } else if (menuActionsById.get(actionId).size() > 1) {
                /* there are other items with same id - point the shared item at this action */
                refreshMenuItem(action);
            } else {
                DebugLog.warn("hmm, something is not right here...(enable) " + actionId);
            }
        }

        AbstractButton toolbarButton = toolbarButtonsByAction.get(action);
        if (disabledActions.contains(action)) {
            if (!toolbarButtonsByAction.containsKey(action)) {
                /* cant enable action, because it isn't there.. */
                DebugLog.warn("oops, action not in toolbar.. cant enable " + actionId);
            } else if (toolbarActionsById.get(actionId).size() == 1) {
                /* Completely re-enable action (only one) */
                toolbarButton.setEnabled(action.isEnabled());
            } else if (toolbarActionsById.get(actionId).size() > 1) {
                /* there are other items with same id - point the shared button at this action */
                toolbarButton.setEnabled(action.isEnabled());
                // Captured before setAction, which reconfigures the button from the new action and
                // can replace its icon. This keeps the old size for the icon lookup.
                Icon existingIcon = toolbarButton.getIcon();
                toolbarButton.setAction(action);

                Icons icons = action.getOptions().getIcons();
                // Actions without their own icon fall back to their category's default icons.
                if (icons.getOriginalIcon() == null)
                    icons = IconUtilities.getCategoryDefaultIcons(action.getCategory());

                applyIcon(existingIcon,toolbarButton,icons);
                toolbarButton.setToolTipText(ActionUiUtilities.getToolTipText(action));
                if (action instanceof GeneiousAction.ToggleAction) {
                    GeneiousAction.ToggleAction tAction = ((GeneiousAction.ToggleAction) action);
                    toolbarButton.getModel().setSelected(tAction.isSelected());
                    toolbarButton.setBorderPainted(tAction.isSelected());
                }
            } else {
                DebugLog.warn("hmm, something is not right here...(enable) " + actionId);
            }
        }

        // move it to the end of the listeners list (most last)
        action.removePropertyChangeListener(actionListener);
        action.addPropertyChangeListener(actionListener);
    }

    /**
     * Updates the action, enabled state, tooltip, selection and accelerator of the MenuItem
     *
     * @param action the action whose menu item should be refreshed
     */
    private void refreshMenuItem(GeneiousAction action) {
        // Returns early for an action that never went through addToMenu. This includes a pending
        // action passed from refreshEnabledState.
        JComponent oldMenuComponent = menuComponentsByAction.get(action);
        if(oldMenuComponent == null) {
            return;
        }
        oldMenuComponent.setEnabled(action.isEnabled());
        oldMenuComponent.setToolTipText(action.getDescription());

        if (oldMenuComponent instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem) oldMenuComponent;
            // For a hidden item this is a DummyMenuItem. Setting the accelerator below then also
            // rebinds the host input map.
            menuItem.setAction(action);
            if (menuItem instanceof DummyMenuItem)
                host.getActionMap().put(action.getIdentifier(), action);
            if (action instanceof GeneiousAction.ToggleAction) {
                GeneiousAction.ToggleAction tAction = ((GeneiousAction.ToggleAction) action);
                menuItem.getModel().setSelected(tAction.isSelected());
            }
            // Swing's JMenu does not support accelerators and throws if one is set.
            if (!(oldMenuComponent instanceof JMenu))
                menuItem.setAccelerator(action.getShortcut());

        }
    }

    /**
     * Disables menu items and toolbar buttons of disabled actions that are cached popup actions.
     * Menu items with a pending action are refreshed from that action instead.
     */
    void refreshEnabledState() {

        // Only items whose current action is both disabled and a cached popup action are changed.
        // A pending action with the same identifier is swapped in instead of disabling the item.
        for (String key : menuComponentsById.keySet()) {
            JComponent menuItem = menuComponentsById.get(key);
            if (!(menuItem instanceof JMenuItem))
                continue;

            GeneiousAction action = (GeneiousAction) ((JMenuItem) menuItem).getAction();
            if (disabledActions.contains(action) && isCachedAction(action)) {
                if (pendingActionsById.containsKey(action.getIdentifier())) {
                    GeneiousAction pending = pendingActionsById.get(action.getIdentifier());
                    refreshMenuItem(pending);
                } else {
                    menuItem.setEnabled(false);
                }
            }
        }

        for (String key : toolbarButtonsById.keySet()) {
            AbstractButton toolbarButton = toolbarButtonsById.get(key);
            // Every button comes from asToolbarButton, so its action is cast to GeneiousAction.
            GeneiousAction action = (GeneiousAction) toolbarButton.getAction();
            if (disabledActions.contains(action) && isCachedAction(action)) {
                toolbarButton.setEnabled(false);
            }

        }

    }

    private boolean isCachedAction(GeneiousAction action) {
        return actionCache.contains(action);
    }

    /**
     * All methods synchronize on the cache, so store and lookups can come from different threads.
     */
    private static class ServiceActionCache {
        private final HashMap<ServiceEvents, List<GeneiousAction>> actionsByService =
                new HashMap<ServiceEvents, List<GeneiousAction>>();

        private final List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();

        synchronized void store(ServiceEvents service, List<GeneiousAction> actions) {
            // The caller's list is kept by reference, so later changes to it show through
            // getActions.
            actionsByService.put(service, actions);
            // Storing again for a service replaces its list in the map, but the earlier actions
            // stay in allActions. contains therefore still matches them.
            allActions.addAll(actions);
        }

        synchronized List<GeneiousAction> getActions(ServiceEvents service) {
            return actionsByService.get(service);
        }

        synchronized boolean contains(GeneiousAction action) {
            // A linear scan using equals.
            return allActions.contains(action);
        }
    }

    /**
     * stores the popup actions of a service in the cache
     * @param actions the actions to put in the cache
     */
    public void cachePopupActions(ServiceEvents service, List<GeneiousAction> actions) {


        actionCache.store(service, actions);

    }

    /**
     * Marks that an action has been disabled.
     * @param action the action to disable
     */
    public void markDisabled(GeneiousAction action) {
        disabledActions.add(action);
    }

    /**
     * gets a list of the popup actions provided by a service from the cache.
     * Note that an empty list can also be returned.
     * @param service the service to get the actions for
     * @return the popup actions for this service, null if none are currently cached
     */
    public List<GeneiousAction> getCachedPopupActions(ServiceEvents service) {

        // Returns null for a service never stored. Returns an empty list if an empty one was
        // stored.
        return actionCache.getActions(service);
    }

    /**
     * Gets the menu item for the given action
     * @param actionId the id of the action to get
     * @return the menu item corresponding to the action if it exists, otherwise null (i.e. the action might not be an item)
     */
    public JMenuItem getMenuItem(String actionId) {
        // Ids whose component is not a JMenuItem also return null, as do unknown ids.
        JComponent menuItem = menuComponentsById.get(actionId);
        if(menuItem instanceof JMenuItem) {
            return (JMenuItem)menuItem;
        }
        return null;
    }

    public void registerPendingAction(GeneiousAction action) {

        this.pendingActionsById.put(action.getIdentifier(), action);

    }
}
