/*
 * Keeps the main menu in step with the action registry: each added or removed action, viewer
 * factory and annotation generator becomes a task that updates the MainMenuManager given at
 * construction. Actions with no main menu, category, popup or toolbar placement, on themselves or
 * any parent options, are ignored. Plain action tasks go through an EdtTaskQueue, viewer factory
 * work through ThreadUtilities.invokeLater and generator work through SwingUtilities.invokeLater.
 * A generator addition holds a read key on MainMenuManager.annotationLock from when it is queued
 * until its action is placed, so menu rebinding waits for it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

class ActionRegistrationListener implements ActionRegistry.ActionRegistryListener {

    EdtTaskQueue deferredQueue;
    final MainMenuManager mainMenuManager;

    ActionRegistrationListener(MainMenuManager mainMenuManager) {
        this.mainMenuManager = mainMenuManager;
        deferredQueue = new EdtTaskQueue();
    }

    @Override
    public void actionAdded(final GeneiousAction action) {
        // Unplaced actions have nothing to show, so neither their addition nor their removal is
        // queued.
        if(MainMenuManager.isUnplaced(action.getOptions())) {
            return;
        }

	      Runnable addTask = new Runnable() {
            @Override
            public void run() {
                // Plain registry actions are always listed for shortcut editing and may join the
                // table popup.
                mainMenuManager.addActionInternal(action, true, true, null);
            }
        };

        deferredQueue.enqueue(addTask);
    }

    @Override
    public void actionRemoved(final GeneiousAction action) {
        if(MainMenuManager.isUnplaced(action.getOptions())) {
            return;
        }

        Runnable removeTask = new Runnable() {
            @Override
            public void run() {
                mainMenuManager.removeAction(action);
            }
        };

        deferredQueue.enqueue(removeTask);
    }

    @Override
    public void viewerFactoryAdded(final DocumentViewerFactory factory) {
        ThreadUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The index is built before this factory's wrappers are stored, so an identifier
                // another factory already offers is added with addToTablePopup false; two
                // factories offering the same action give one popup entry.
                final Map<String, List<ExternalAction>> registeredActions = mainMenuManager.getExternalActionsByIdentifier();
                List<ExternalAction> wrappedActions = new ArrayList<ExternalAction>();
                for(GeneiousAction action : factory.getPossibleExternalActions()) {
                    ExternalAction ext = ExternalAction.ExternalActions.create(action, false);
                    wrappedActions.add(ext);
                    mainMenuManager.addActionInternal((GeneiousAction) ext, true, !registeredActions.containsKey(action.getIdentifier()), null);
                }
                // Stored only after the loop; viewerFactoryRemoved later removes exactly the
                // wrappers in this list.
                mainMenuManager.viewerFactoryActions.put(factory, wrappedActions);
            }
        });
    }

    @Override
    public void viewerFactoryRemoved(final DocumentViewerFactory factory) {
        ThreadUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                //noinspection unchecked
                for(ExternalAction action : mainMenuManager.viewerFactoryActions.get(factory)) {
                    // These are the wrapper objects created in viewerFactoryAdded, not the
                    // factory's own actions.
                    mainMenuManager.removeAction((GeneiousAction) action);
                }

                mainMenuManager.viewerFactoryActions.remove(factory);
            }
        });
    }

    @Override
    public void generatorAdded(final SequenceAnnotationGenerator sequenceAnnotationGenerator) {
        // Holds off menu refreshes until the generator's action has been added
        final Object lockKey = new Object();
        // The key is taken on the calling thread before the task is queued and released in the
        // finally block after placement; while it is held, refreshMenuLocked keeps rescheduling
        // itself.
        MainMenuManager.annotationLock.acquireReadLock(lockKey);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                AnnotationGeneratorAction newAction;
                try {
                newAction = new AnnotationGeneratorAction(sequenceAnnotationGenerator);
                mainMenuManager.generatorWrappers.put(sequenceAnnotationGenerator, newAction);
                ExternalAction externalAction = ExternalAction.ExternalActions.create(newAction.getAction(), true);
                mainMenuManager.generatorActions.put(sequenceAnnotationGenerator, externalAction);
                // Recording the identifier lets bindViewerActions only warn, instead of throwing,
                // when a viewer still offers this action after the generator has gone.
                mainMenuManager.disabledActionIds.add(((GeneiousAction) externalAction).getIdentifier());
                // A generator whose unique id ends in -hidden is passed registerShortcut false, so
                // its shortcut is reset to the default and it is not listed for shortcut editing.
                boolean shown = !sequenceAnnotationGenerator.getUniqueId().endsWith("-hidden");
                mainMenuManager.addActionInternal((GeneiousAction) externalAction, shown, true, null);
                } finally {
                    MainMenuManager.annotationLock.releaseReadLock(lockKey);
                }
                // Outside the try, so it is reached only when the action was created and placed
                // without an exception.
                OperationRegistry.addListener(newAction);
            }
        });
    }

    @Override
    public void generatorRemoved(final SequenceAnnotationGenerator sequenceAnnotationGenerator) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ExternalAction action = mainMenuManager.generatorActions.get(sequenceAnnotationGenerator);
                // The action leaves the menus before its map entries are dropped and its wrapper
                // is taken off OperationRegistry's listeners.
                mainMenuManager.removeAction((GeneiousAction) action);
                mainMenuManager.generatorActions.remove(sequenceAnnotationGenerator);
                OperationRegistry.removeListener(mainMenuManager.generatorWrappers.remove(sequenceAnnotationGenerator));
            }
        });
    }
}
