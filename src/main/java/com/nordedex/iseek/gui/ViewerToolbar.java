/*
 * Builds a bordered toolbar for a document viewer from an ActionProvider's actions and keeps it in
 * step with the provider. The constructor takes preferences from the factory class's package,
 * creates the toolbar and fills it through addNavigationActions. A listener on the provider
 * empties and refills the toolbar whenever the provider's actions change. Back and forward are
 * wrapped in toolbar actions whose enabled state follows the provider's, and the fields hold the
 * current listener bindings so each refill first detaches the previous ones.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ApplicationHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;

public class ViewerToolbar {
    private GeneiousActionToolbar toolbar;
    /**
     * Provider back action that backListener is attached to, kept so the listener can be removed
     * on the next rebuild.
     */
    private GeneiousAction boundBack;
    private PropertyChangeListener backListener;
    private GeneiousAction boundForward;
    private PropertyChangeListener forwardListener;

    public GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    public ViewerToolbar(final JComponent component, final ActionProvider provider, DocumentViewerFactory factory) {
        Preferences preferences = Preferences.userNodeForPackage(factory.getClass());
        // The last flag is true only when there is no provider or the provider offers no custom
        // toolbar components.
        final GeneiousActionToolbar toolbar = new GeneiousActionToolbar(preferences, false, true, provider == null || provider.getCustomToolbarComponents().isEmpty());
        toolbar.setPopupEnabled(false);
        toolbar.setIconSizeOptionEnabled(false);
        toolbar.setFocusComponent(component);
        if (provider != null) {
            // Rebuild the toolbar whenever the provider's actions change
            provider.addActionsChangedListener(new SimpleListener() {
                public void objectChanged() {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            // Everything is removed before refilling, so a rebuild never leaves
                            // duplicate buttons.
                            toolbar.removeAll();
                            toolbar.repaint();
                            addNavigationActions(component, provider, toolbar);
                        }
                    });
                }
            });
            addNavigationActions(component, provider, toolbar);
        }
        toolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));
        this.toolbar = toolbar;
    }

    /**
     * Adds the back and forward wrappers, the other actions, the custom components and the save
     * action, in that order. On a rebuild the caller must empty the toolbar first. It throws if
     * the provider supplies exactly one of back and forward.
     */
    final void addNavigationActions(JComponent component, ActionProvider provider, GeneiousActionToolbar toolbar) {
        // Detach the listeners from the previous fill so the old provider actions stop updating
        // wrappers that are no longer shown.
        if (boundBack != null) {
            boundBack.removePropertyChangeListener(backListener);
            boundBack = null;
        }
        if (boundForward != null) {
            boundForward.removePropertyChangeListener(forwardListener);
            boundForward = null;
        }
        final GeneiousAction back = provider.getBackAction();
        final GeneiousAction forward = provider.getForwardAction();
        // If both are null, navigation is skipped. If only one is non-null, this branch or the
        // forward branch throws.
        if (back != null) {
            if (forward == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            // The wrapper only delegates clicks to the provider's action, so the toolbar shows its
            // own icon and label while the provider still handles the event.
            final GeneiousAction backAction = new GeneiousAction("", "Back", StandardIcons.leftArrow.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    back.actionPerformed(e);
                }
            };
            // Any property change on the provider action, not only a change to enabled, resyncs
            // the wrapper's enabled state.
            backListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    backAction.setEnabled(back.isEnabled());
                }
            };
            back.addPropertyChangeListener(backListener);
            boundBack = back;
            // Initial sync, because the listener only reacts to later changes.
            backAction.setEnabled(back.isEnabled());
            toolbar.addAction(backAction);
            // The shortcut works while focus is anywhere inside the component. Each rebuild puts
            // the same keys again, replacing the older wrapper.
            component.getActionMap().put("viewer_back", backAction);
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ApplicationHelper.backShortcut.getShortcut(), "viewer_back");
        }
        if (forward != null) {
            if (back == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            final GeneiousAction action = new GeneiousAction("", "Forwards", StandardIcons.rightArrow.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    forward.actionPerformed(e);
                }
            };
            forwardListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    action.setEnabled(forward.isEnabled());
                }
            };
            forward.addPropertyChangeListener(forwardListener);
            boundForward = forward;
            action.setEnabled(forward.isEnabled());
            toolbar.addAction(action);
            component.getActionMap().put("viewer_forward", action);
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ApplicationHelper.forwardShortcut.getShortcut(), "viewer_forward");
        }
        // Other actions are added as they are, without wrappers or listeners.
        for (GeneiousAction action : provider.getOtherActions()) {
            toolbar.addAction(action);
        }
        for (GeneiousActionToolbar.CustomToolbarComponent component1 : provider.getCustomToolbarComponents()) {
            toolbar.addCustomComponent(component1);
        }
        // Save goes last, after any custom components.
        GeneiousAction save = provider.getSaveAction();
        if (save != null) {
            toolbar.addAction(save);            
        }
    }

}
