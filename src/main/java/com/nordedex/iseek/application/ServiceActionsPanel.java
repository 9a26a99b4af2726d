/*
 * Keeps an ActionPanel's action, add and remove buttons in step with one selected service.
 * updateForService asks the host for that service's popup actions. If there are any, the action
 * button opens a popup menu of them; otherwise it gets a disabled "*" placeholder. For a
 * WritableDatabaseService, add and remove use the popup actions named "New Folder..." and "Delete
 * Folder", and any that are missing, or both for other services, get disabled placeholders.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.ActionUiUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

/**
 * Keeps the action, add and remove buttons of an ActionPanel in line with the selected service.
 */
public class ServiceActionsPanel {

    private ActionPanel actionPanel = new ActionPanel();

    // add/remove buttons of actionpanel default to (+) and (-). Completely inactive.
    Action addPlaceholder = new AbstractAction("+") {
        public void actionPerformed(ActionEvent e) { }
    };
    Action removePlaceholder = new AbstractAction("-") { public void actionPerformed(ActionEvent e) { } };
    /**
     * Stands in for the action button whenever the selected service offers no popup actions.
     */
    Action placeholder = new AbstractAction("*") { public void actionPerformed(ActionEvent e) { } };
    private final MainMenuManager host;

    public ServiceActionsPanel(MainMenuManager host) {
        this.host = host;
    }

    public ActionPanel getActionPanel() {
        return actionPanel;
    }

    /**
     * Rewires all three buttons on each call, so a button never keeps an action from an earlier
     * service.
     */
    public void updateForService(final ServiceEvents selectedService) {
        List<GeneiousAction> actions = null;
        if (selectedService!=null) {

            actions = host.getPopupActions(selectedService);
            if (actions.size()>0) {

                actionPanel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent event) {

                            // Fetches the actions again at click time, so the menu shows the
                            // service's current actions, not the list held when the panel was last
                            // updated.
                            JPopupMenu menu = ActionUiUtilities.createPopupMenu(
                                    GeneiousAction.getActionsInPopupMenuOrder(host.getPopupActions(selectedService)), 5);
                            // The menu opens 8 pixels right of and below the clicked component's
                            // origin, and only when the event source is a Component.
                            if (event.getSource() instanceof Component)
                                menu.show((Component) event.getSource(), 8, 8);
                    }
                });
            }
        }

        // The null check comes first, so actions.size() is never reached when no service is
        // selected and actions is still null.
        if (selectedService==null || actions.size()==0) {
            actionPanel.setActionAction(placeholder);
            placeholder.setEnabled(false);
        }

        if (selectedService!=null && selectedService.getService() instanceof WritableDatabaseService) {
            List<GeneiousAction> actions0 = host.getPopupActions(selectedService);
            GeneiousAction addAction = null;
            GeneiousAction removeAction = null;
            // If several actions share a matching name, the last one in the list wins.
            for (GeneiousAction action : actions0) {
                if (action.getName().equals("New Folder..."))
                    addAction = action;
                if (action.getName().equals("Delete Folder"))
                    removeAction = action;
            }
            if (addAction!=null) {
                actionPanel.setAddAction(addAction);
                actionPanel.setAddToolTipText(addAction.getDescription());
            } else {
                addPlaceholder.setEnabled(false);
                actionPanel.setAddAction(addPlaceholder);
            }
            if (removeAction!=null) {
                actionPanel.setRemoveAction(removeAction);
                actionPanel.setRemoveToolTipText(removeAction.getDescription());
            } else {
                removePlaceholder.setEnabled(false);
                actionPanel.setRemoveAction(removePlaceholder);
            }
        } else {
            addPlaceholder.setEnabled(false);
            actionPanel.setAddAction(addPlaceholder);
            removePlaceholder.setEnabled(false);
            actionPanel.setRemoveAction(removePlaceholder);
        }
    }
}
