package com.nordedex.core.services;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

/**
 * The panel shown for the selected service.
 */
public class ServicePanel extends JPanel {

    private JComponent exportableComponent;
    private final StatusProvider statusProvider = new StatusProvider.Helper();

    /** The panel has become the selected one. */
    public void servicePanelSelected() {
    }

    /** Another panel is about to be selected. */
    public void servicePanelUnselected() {
    }

    /**
     * @return false if the panel has unfinished work that stops the program from closing
     */
    public boolean canClose() {
        return true;
    }

    /**
     * @return true if an agent can be made from the panel's search
     */
    public boolean isAgentSearchable() {
        return false;
    }

    /**
     * @return the status the status bar shows for this panel
     */
    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * @param component the component that export and print act on
     */
    public void setExportableComponent(JComponent component) {
        this.exportableComponent = component;
    }

    public JComponent getExportableComponent() {
        return exportableComponent;
    }
}
