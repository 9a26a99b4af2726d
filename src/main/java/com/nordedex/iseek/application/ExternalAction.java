/*
 * Wraps a viewer's external action in a proxy action that can be rebound at runtime to a matching
 * internal action. ExternalActions.create picks a toggle or standard wrapper from the type of the
 * action given, and each wrapper hands its work to an ActionSyncHelper. The helper starts the
 * wrapper disabled. On setInternalAction it checks that the new action shares identifier,
 * placement and shortcut with the wrapper, moves its property listener onto that action and copies
 * across its enabled state, name, description and icons. Invoking the wrapper runs the optional
 * internal runnable first and then the bound action.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implemented here by the two wrappers built in ExternalActions; callers rebind them through
 * setInternalAction.
 */
interface ExternalAction {

    /**
     * Passing a null action falls back to the wrapper's fallback action, if it has one; otherwise
     * the wrapper is reset to its original name, description and icons and disabled. The runnable
     * may be null.
     */
    public void setInternalAction(GeneiousAction internalGeneiousAction, Runnable internalAction);

    final class ExternalActions {

        /**
         * Sub-menus are rejected outright. A toggle action gets a ToggleActionWrapper with no
         * fallback, and any other action gets a StandardGeneiousActionWrapper on the same options.
         * That wrapper uses the given action itself as its fallback when
         * setInternalActionAsExternalByDefault is true. Only the options are taken from a toggle
         * action, so it is never invoked unless it is later passed to setInternalAction.
         */
        public static ExternalAction create(GeneiousAction externalAction, boolean setInternalActionAsExternalByDefault) {
            if(externalAction instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            }
            if(externalAction instanceof GeneiousAction.ToggleAction) {
                return new ToggleActionWrapper(externalAction.getOptions());
            }
            else {
                return new StandardGeneiousActionWrapper(externalAction.getOptions(), setInternalActionAsExternalByDefault ? externalAction : null);
            }
        }

        private static final class ActionSyncHelper {
            /**
             * The action currently bound, or null; replaced on each setInternalAction and read by
             * the listener and by performAction.
             */
            private GeneiousAction externalAction;

            private final GeneiousAction fallbackAction; //The action to use as the external action if no other is specified.
            private final GeneiousAction wrapper;
            /**
             * Mirrors the bound action onto the wrapper whenever the bound action fires a property
             * change. The event itself is ignored, which is why setInternalAction can call this
             * with null. The toggle cast holds because ToggleActionWrapper rejects any non-toggle
             * action before binding it.
             */
            private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    wrapper.setEnabled(externalAction.isEnabled());
                    wrapper.setName(externalAction.getName());
                    wrapper.setDescription(externalAction.getDescription());
                    wrapper.setIcons(externalAction.getOptions().getIcons());
                    //do any additional button specific stuff
                    if(wrapper instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapper).setSelected(((GeneiousAction.ToggleAction)externalAction).isSelected());
                    }
                }
            };

            /**
             * Snapshot of the wrapper's own options taken at construction, restored whenever the
             * binding is cleared.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;

            private Runnable internalRunnable;

            private ActionSyncHelper(GeneiousAction wrapper, GeneiousAction fallbackAction) {
                this.wrapper = wrapper;
                this.fallbackAction = fallbackAction;
                originalName = wrapper.getOptions().getName();
                originalDescription = wrapper.getOptions().getDescription();
                originalIcons = wrapper.getOptions().getIcons();
                // Stays disabled until an action is bound, since performAction dereferences
                // externalAction.
                wrapper.setEnabled(false);
            }

            /**
             * The internal runnable, if set, runs before the bound action receives the event.
             */
            public void performAction(ActionEvent e) {
                if(internalRunnable != null) {
                    internalRunnable.run();
                }
                externalAction.actionPerformed(e);
            }

            public void setInternalAction(GeneiousAction internalGeneiousAction, Runnable internalAction) {
                // Identifiers are compared before the fallback is applied, so the fallback action
                // itself is not held to this check.
                if(internalGeneiousAction != null && !internalGeneiousAction.getIdentifier().equals(wrapper.getIdentifier())) {
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }

                if(internalGeneiousAction == null) {
                    internalGeneiousAction = fallbackAction;
                }
                if(internalGeneiousAction != null) {
                    // Each of these eight properties must equal the wrapper's, or checkMatching
                    // throws before any state changes. The error message asks for a shared
                    // GeneiousActionOptions object, which satisfies every check.
                    checkMatching(internalGeneiousAction.getShortcut(), wrapper.getShortcut(), "shortcut", internalGeneiousAction);
                    checkMatching(internalGeneiousAction.getMainMenuLocation(), wrapper.getMainMenuLocation(), "menu location", internalGeneiousAction);
                    checkMatching(internalGeneiousAction.isInMainToolbar(), wrapper.isInMainToolbar(), "in main toolbar", internalGeneiousAction);
                    checkMatching(internalGeneiousAction.isInPopupMenu(), wrapper.isInPopupMenu(), "in popup menu", internalGeneiousAction);
                    checkMatching(internalGeneiousAction.isProOnly(), wrapper.isProOnly(), "pro only-ness", internalGeneiousAction);

                    checkMatching(internalGeneiousAction.getOptions().getMainMenuPosition(), wrapper.getOptions().getMainMenuPosition(), "main menu position", internalGeneiousAction);
                    checkMatching(internalGeneiousAction.getOptions().getMainToolbarPosition(), wrapper.getOptions().getMainToolbarPosition(), "main toolbar position", internalGeneiousAction);
                    checkMatching(internalGeneiousAction.getOptions().getPopupMenuPosition(), wrapper.getOptions().getPopupMenuPosition(), "popup menu position", internalGeneiousAction);
                }

                // Detach from the previous action first so it no longer pushes its state onto the
                // wrapper.
                if(externalAction != null) {
                    externalAction.removePropertyChangeListener(propertyListener);
                }

                externalAction = internalGeneiousAction;
                internalRunnable = internalAction;
                if(externalAction != null) {
                    externalAction.addPropertyChangeListener(propertyListener);
                    propertyListener.propertyChange(null); //to set initial state.
                }
                else {
                    // With nothing bound, the wrapper goes back to its constructed look and stays
                    // disabled.
                    wrapper.setEnabled(false);
                    wrapper.setName(originalName);
                    wrapper.setDescription(originalDescription);
                    wrapper.setIcons(originalIcons);
                    if(wrapper instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapper).setSelected(false);
                    }
                }
            }

            /**
             * Throws a RuntimeException naming the action and the property when the two values
             * differ according to GeneralUtilities.safeEquals.
             */
            private static void checkMatching(Object o1, Object o2, String whatMatched, GeneiousAction internalAction) {
                if(!GeneralUtilities.safeEquals(o1, o2)) {
                    throw new RuntimeException("action " + internalAction.getName() + " returned from ActionProvider.getExternalActions doesn't have the same "+whatMatched+" as the action returned from DocumentViewerFactory.getPossibleExternalActions()\n" +
                            "These should share the same GeneiousActionOptions object");
                }
            }
        }

        private static final class StandardGeneiousActionWrapper extends GeneiousAction implements ExternalAction {

            private final ActionSyncHelper helper;

            private StandardGeneiousActionWrapper(GeneiousActionOptions options, GeneiousAction fallbackAction) {
                super(options);
                helper = new ActionSyncHelper(this, fallbackAction);
            }

            public void actionPerformed(ActionEvent e) {
                helper.performAction(e);
            }

            /**
             * Toggle and sub-menu actions cannot back a standard wrapper. A null action passes
             * this check and goes on to the fallback logic.
             */
            public void setInternalAction(GeneiousAction internalGeneiousAction, Runnable internalAction) {
                if(internalGeneiousAction instanceof ToggleAction || internalGeneiousAction instanceof SubMenu) {
                    throw new RuntimeException("action " + internalGeneiousAction.getName() + " returned from ActionProvider.getExternalActions doesn't match the " +
                            "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setInternalAction(internalGeneiousAction, internalAction);
            }
        }

        private static final class ToggleActionWrapper extends GeneiousAction.ToggleAction implements ExternalAction {

            private final ActionSyncHelper helper;

            public ToggleActionWrapper(GeneiousActionOptions options) {
                super(options);
                helper = new ActionSyncHelper(this, null);
            }

            /**
             * The isSelected flag is not used here; the selection shown comes from the bound
             * action through the property listener.
             */
            public void actionToggled(ActionEvent e, boolean isSelected) {
                helper.performAction(e);
            }

            public void setInternalAction(GeneiousAction internalGeneiousAction, Runnable internalAction) {
                if(internalGeneiousAction != null && !(internalGeneiousAction instanceof ToggleAction)) {
                    throw new RuntimeException("action " + internalGeneiousAction.getName() + " returned from ActionProvider.getExternalActions doesn't match the " +
                                "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }

                // The selected state is copied before binding so the wrapper matches at once; the
                // listener copies it again during binding and on every later change.
                if(internalGeneiousAction != null) {
                    setSelected(((ToggleAction)internalGeneiousAction).isSelected());
                }
                else {
                    setSelected(false);
                }
                helper.setInternalAction(internalGeneiousAction, internalAction);
            }
        }

    }

}
