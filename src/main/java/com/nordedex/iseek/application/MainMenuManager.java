/*
 * Builds and maintains the application's main menu bar, toolbar and table popup list from
 * GeneiousActions, and builds a separate menu bar for each document frame. Actions arrive through
 * addActionInternal, from ActionRegistrationListener, service selection and the standard actions.
 * Actions with parent options are merged into one SubMenu per parent. placeInMenu then inserts
 * each item at an index derived from its requested position, keeping the sorted per-menu lists in
 * mainMenuPositions in step with the menu items, and removeAction undoes this. Keyboard focus
 * changes pick the menu target component, and refreshMenu rebinds viewer external actions to that
 * target's viewers under annotationLock, which pending generator additions can hold off.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ApplicationServiceListener;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MainMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.operations.OperationAction;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;

import unnamed.DebugLog;
import unnamed.LoggerFactory;

@SuppressWarnings({"OverlyCoupledClass", "ReuseOfLocalVariable", "unchecked"})
public class MainMenuManager implements ApplicationServiceListener {

    private final static Logger logger = LoggerFactory.getLogger();
	// Created in the constructor; it supplies the File, Edit and Help actions for document frames
	// and is updated for each menu target in refreshMenu.
	private ApplicationController standardActions;
	// Component the menu actions work on; the focus listener in mainFrameInit replaces it with the
	// last showing, focusable component that gains focus.
	private JComponent menuTargetComponent = null;
	private JMenuBar menuBar = new JMenuBar();
    private GeneiousActionToolbar toolBar = new GeneiousActionToolbar(Preferences.userNodeForPackage(MainMenuManager.class),
            true, true);
    private ActionMenuRegistry host = new ActionMenuRegistry(this);
    private GMenu fileMenu = new GMenu("File"),
            importMenu = new GMenu("Import"), exportMenu = new GMenu("Export"), editMenu = new GMenu("Edit"),
            viewMenu = new GMenu("View"), toolsMenu = new GMenu("Tools"), sequenceMenu = new GMenu("Sequence"),
            annotateMenu = new GMenu("Annotate & Predict"), gridMenu = new GMenu("Grid"), collaborationMenu = new GMenu("Collaboration"),
            helpMenu = new GMenu("Help");

    // Each becomes true once a non-divider action is placed in the Collaboration or Grid menu;
    // document frame Tools menus add a divider at 0.88 only when the Collaboration flag is set.
    private boolean collaborationVisible = false;
    private boolean gridVisible = false;

    // Letters already used as mnemonics in each menu, one lowercase string per menu;
    // createMnemonic skips any letter found here and appends the one it picks.
    private Map<GMenu, String> mnemonics = new HashMap<GMenu, String>();
    // For each main menu, the requested positions of the items placed so far, kept sorted;
    // placeInMenu reads index i of this list as the position of menu item i when choosing where a
    // new item goes.
    private Map<MainMenu, ArrayList<Double>> mainMenuPositions = new HashMap<MainMenu, ArrayList<Double>>();
    // One SubMenu per parent options object, replaced whenever a child is added or removed.
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> popupSubMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
    // Wrapped external actions per viewer factory, filled and emptied by
    // ActionRegistrationListener; together with generatorActions they make up the index built by
    // getExternalActionsByIdentifier.
    Map<DocumentViewerFactory, List<ExternalAction>> viewerFactoryActions = new HashMap<DocumentViewerFactory, List<ExternalAction>>();
    Map<SequenceAnnotationGenerator, ExternalAction> generatorActions = new HashMap<SequenceAnnotationGenerator, ExternalAction>();
    // Keeps each generator's wrapper so it can be taken off OperationRegistry's listeners when the
    // generator is removed.
    Map<SequenceAnnotationGenerator, AnnotationGeneratorAction> generatorWrappers = new HashMap<SequenceAnnotationGenerator, AnnotationGeneratorAction>();

    // Options of each action added with registerShortcut, keyed by identifier so a re-added action
    // replaces its earlier entry; dividers and submenus are never recorded.
    private Map<String, GeneiousActionOptions> shortcutOptions = new HashMap<String, GeneiousActionOptions>();

    // Returns a new list, so callers can change it without touching the map.
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(shortcutOptions.values());
    }

    // True only when neither these options nor any parent options up the chain place the action in
    // a main menu, a category, the popup menu or the main toolbar. An action with no placement of
    // its own whose parent is in the popup menu counts as placed.
    static boolean isUnplaced(GeneiousActionOptions options) {
        return options.getMainMenuLocation() == GeneiousActionOptions.MainMenu.NotPresent
                && options.getCategory() == GeneiousActionOptions.Category.None
                && !options.isInPopupMenu()
                && !options.isInMainToolbar()
                && (
                        options.getParentOptions() == null
                        || isUnplaced(options.getParentOptions())
                );
    }

    private MainFrameHelper mainFrameHelper;

    // View entries at 0.55 and 0.56; every document frame's View menu is built from these two
    // options alone.
    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS = new GeneiousActionOptions(
            "Split Viewer Left/Right",
            null,
            IconUtilities.getIcons("splitHorizontal16.png")
    ).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.55);

    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS = new GeneiousActionOptions(
            "Split Viewer Top/Bottom",
            null,
            IconUtilities.getIcons("splitVertical16.png")
    ).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.56);;

    // Only prepares state and listeners; the menus are put into the menu bar by mainFrameInit,
    // which has to run afterwards.
    public MainMenuManager(MainFrameHelper mainFrameHelper, ApplicationController.ControllerContext controllerContext) {
        this.mainFrameHelper = mainFrameHelper;

        // The File menu is the target until the focus listener sees a showing component.
        menuTargetComponent = fileMenu;

        // Every menu starts with no reserved letters; createMnemonic checks reserved letters only
        // for menus that have an entry here.
        mnemonics.put(importMenu, "");
        mnemonics.put(exportMenu, "");
        mnemonics.put(fileMenu, "");
        mnemonics.put(editMenu, "");
        mnemonics.put(toolsMenu, "");
        mnemonics.put(helpMenu, "");
        mnemonics.put(collaborationMenu, "");
        mnemonics.put(gridMenu, "");
        mnemonics.put(viewMenu, "");
        mnemonics.put(sequenceMenu, "");
        mnemonics.put(annotateMenu, "");


        // menuByLocation is declared further down, but its field initializer has already run when
        // the constructor body starts. NotPresent maps to the File menu, so a lookup for that
        // location still finds a menu.
        menuByLocation.put(MainMenu.File, fileMenu);
        menuByLocation.put(MainMenu.Edit, editMenu);
        menuByLocation.put(MainMenu.Tools, toolsMenu);
        menuByLocation.put(MainMenu.Help, helpMenu);
        menuByLocation.put(MainMenu.Import, importMenu);
        menuByLocation.put(MainMenu.Export, exportMenu);
        menuByLocation.put(MainMenu.Collaboration, collaborationMenu);
        menuByLocation.put(MainMenu.View, viewMenu);
        menuByLocation.put(MainMenu.Sequence, sequenceMenu);
        menuByLocation.put(MainMenu.Grid, gridMenu);
        menuByLocation.put(MainMenu.NotPresent, fileMenu);
        menuByLocation.put(MainMenu.AnnotateAndPredict, annotateMenu);

        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                Object item = event.getItem();
                if (event.getStateChange() == ItemEvent.SELECTED && item instanceof AbstractButton) {
                    logger.info("menuBarActivated=" + ((AbstractButton) item).getText());
                }
            }
        };
        // Copied into a set because the File menu appears twice among the values, so each menu
        // gets the listener once.
        for (GMenu m : new HashSet<GMenu>(menuByLocation.values())) {
            m.addItemListener(itemListener);
        }

        // Every location gets an empty list, so placeInMenu and removeAction can fetch one without
        // a null check.
        for (MainMenu location : MainMenu.values()) {
            mainMenuPositions.put(location, new ArrayList<Double>());
        }

		standardActions = new ApplicationController(this, mainFrameHelper, controllerContext);

		// From here on, registry changes become menu updates through ActionRegistrationListener
		// and service selection changes through ServiceSelectionListener.
		ActionRegistry.addListener(new ActionRegistrationListener(this));

        ServiceEvents.serviceChanges.addListener(new ServiceSelectionListener(this));

        // When an action's shortcut changes, the accelerator of its menu item follows; ids without
        // a menu item are ignored.
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String actionId, KeyStroke shortcut) {
                javax.swing.JMenuItem item = MainMenuManager.this.host.getMenuItem(actionId);
                if (item != null) {
                    item.setAccelerator(shortcut);
                }
            }
        });
	}

    boolean isCollaborationMenuVisible() {
        return this.collaborationVisible;
    }

    /**
     * Marks the given letters as already used mnemonics in the given main menu.
     */
    public void reserveMnemonic(MainMenu location, String mnemonics) {
        GMenu menu = menuByLocation.get(location);
        // Letters are appended in lowercase, as createMnemonic compares them; a repeated letter is
        // harmless because only containment is checked.
        this.mnemonics.put(menu, this.mnemonics.get(menu)+mnemonics.toLowerCase());
    }

    // Meant to run once after the constructor: it fills the menu bar, nests Import and Export in
    // File and Collaboration in Tools, installs the focus listener, then initializes the standard
    // actions and does a first refreshMenu.
    public void mainFrameInit() {
        menuBar.add(fileMenu);
		menuBar.add(editMenu);
        menuBar.add(viewMenu);
		menuBar.add(toolsMenu);
        menuBar.add(sequenceMenu);
        menuBar.add(annotateMenu);
        menuBar.add(gridMenu);
        menuBar.add(createWindowMenu());
		menuBar.add(helpMenu);

        collaborationMenu.setIcon(IconUtilities.getIcons("group32.png").getIcon16());

		fileMenu.setMnemonic('F');
		editMenu.setMnemonic('E');
        viewMenu.setMnemonic('V');
		toolsMenu.setMnemonic('T');
        sequenceMenu.setMnemonic('S');
        annotateMenu.setMnemonic('A');
        gridMenu.setMnemonic('G');
		helpMenu.setMnemonic('H');
        collaborationMenu.setMnemonic('C');

        fileMenu.addMenuListener(menuListener);
        editMenu.addMenuListener(menuListener);
        exportMenu.addMenuListener(menuListener);
        importMenu.addMenuListener(menuListener);
        viewMenu.addMenuListener(menuListener);
        toolsMenu.addMenuListener(menuListener);
        sequenceMenu.addMenuListener(menuListener);
        annotateMenu.addMenuListener(menuListener);
        gridMenu.addMenuListener(menuListener);
        collaborationMenu.addMenuListener(menuListener);
        helpMenu.addMenuListener(menuListener);

		importMenu.setMnemonic('i');
		exportMenu.setMnemonic('e');

		fileMenu.add(importMenu);
        // Nested submenus are items of their parent menu, so their positions are recorded too;
        // actions placed later sort around Import at 0.78, Export at 0.79 and Collaboration at
        // 0.89.
        mainMenuPositions.get(MainMenu.File).add(0.78); // Import
		fileMenu.add(exportMenu);
        mainMenuPositions.get(MainMenu.File).add(0.79); // Export

        toolsMenu.add(collaborationMenu);
        mainMenuPositions.get(MainMenu.Tools).add(0.89);       // Collaboration

        // Sorted because placeInMenu scans each list in ascending order.
        Collections.sort(mainMenuPositions.get(MainMenu.File));
        Collections.sort(mainMenuPositions.get(MainMenu.Tools));

        // Both stay hidden until placeInMenu puts a non-divider action in them.
        collaborationMenu.setVisible(collaborationVisible);
        gridMenu.setVisible(gridVisible);

        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Registered without a property name, so it sees changes of every focus manager property
		// and reads the new value of each as a possible target.
		focusManager.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
                Object value = evt.getNewValue();
                JComponent component;
                // A new value equal to the current target changes nothing, so no refresh is
                // scheduled.
                if(value == menuTargetComponent) {
                    return;
                }
                // Non-focusable components, buttons and root panes never become the target, so
                // clicking a toolbar button or menu item leaves the menus acting on the component
                // focused before.
                if(value instanceof JComponent && !((JComponent) value).isFocusable() ||
                        value instanceof AbstractButton ||
                        value instanceof JRootPane) {
                    // Do nothing
                } else if (value instanceof JComponent) {
                    component = (JComponent)evt.getNewValue();
                    // A component that isn't showing is not taken as target, but the refresh below
                    // is still scheduled.
                    if(component.isShowing()) {
                        menuTargetComponent = component;
                    }
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                    if(servicePanel != null) servicePanel.repaint();
                }
                refreshMenuSoon();

                // Focus landing on the table panel itself is passed on to its document table.
                if(value instanceof DocumentTablePanel) {
                    ((DocumentTablePanel)value).getDocumentTable().requestFocusInWindow();
                }
			}
		});

        // The standard actions are initialized only after the menus are in the bar, and the first
        // refresh follows.
        standardActions.initializeActions();
		refreshMenu();


	}


    // The Window menu lists the open document windows (DocumentWindows), filled each time it opens.
    private static GMenu createWindowMenu() {
        final GMenu windowMenu = new GMenu("Window");
        windowMenu.setMnemonic('W');
        windowMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // Cleared and rebuilt on every opening, so the items always match what
                // getDocumentActions returns at that moment.
                windowMenu.removeAll();
                for (GeneiousAction action : DocumentWindows.getDocumentActions()) {
                    windowMenu.add(new JMenuItem(action));
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return windowMenu;
    }

    // Picks the first letter of the item text that is not a space, a period or a letter already
    // used in gMenu, sets it and records it. For "Save As" with "s" and "a" taken, both are
    // skipped and "v" is chosen. Items that aren't JMenuItems, or have null or empty text, are
    // left alone.
    public void createMnemonic(GMenu gMenu, JComponent item) {
        if(!(item instanceof JMenuItem))return;

        JMenuItem jmItem = (JMenuItem)item;
        if(jmItem.getText() == null || jmItem.getText().length() == 0)return;

        char mne = jmItem.getText().substring(0,1).toLowerCase().toCharArray()[0];
        int position = 1;

        // The loop stops at the end of the text, so the last candidate may still be taken; the
        // test after the loop catches that.
        while(position < jmItem.getText().length() &&
                mnemonics.containsKey(gMenu) &&
                (mne == ' ' || mne == '.' ||
                mnemonics.get(gMenu).contains(""+mne))) {

            mne = jmItem.getText().substring(position++,position).toLowerCase().toCharArray()[0];
        }
        // When every letter was rejected the item gets no mnemonic and nothing is recorded.
        if(mnemonics.containsKey(gMenu) &&
                (mne == ' ' || mne == '.' ||
                mnemonics.get(gMenu).contains(""+mne)))return;  //give up, no free letter

        jmItem.setMnemonic(mne);
        mnemonics.put(gMenu, this.mnemonics.get(gMenu)+mne);
    }

	public ApplicationController getStandardActions() {
		return standardActions;
	}

    public Map<MainMenu, GMenu> getMenuNames() {
        // Returns the live map, not a copy.
        return menuByLocation;
    }

	public void assignMainFrameMenuBar(ISeekFrame mainFrame) {
		mainFrame.setJMenuBar(menuBar);
	}

	// Builds a new menu bar each call, apart from the main bar: standard File, Edit and Help
	// actions plus the frame's viewer external actions and every registered operation, sorted into
	// per-menu lists. Actions outside any main menu are bound to their shortcuts on the viewer
	// panel instead.
	public void assignDocumentFrameMenuBar(ISeekDocumentFrame documentFrame) {
        JMenuBar menu = new JMenuBar();
        final SplittableViewersPanel viewerPanel = documentFrame.getDocumentPanel();
        List<GeneiousAction> fileActions = standardActions.getFileActions();
        List<GeneiousAction> editActions = standardActions.getEditActions();
        List<GeneiousAction> helpActions = standardActions.getHelpActions();
        List<GeneiousAction> toolsActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> exportActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> sequenceActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> annotateActions = new ArrayList<GeneiousAction>();

        List<GeneiousAction> actionsList = new ArrayList<GeneiousAction>();
        actionsList.addAll(getViewerExternalActions(viewerPanel));

        actionsList.addAll(getOperationActions(documentFrame));

        List<GeneiousAction> arrangedOps = new ArrayList<GeneiousAction>();
        Map<GeneiousActionOptions, GeneiousAction.SubMenu> parentActions = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
        // Same grouping as addActionInternal, but local to this frame: children of one parent
        // options object are merged into one SubMenu, which replaces the earlier SubMenu for that
        // parent in arrangedOps.
        for(final GeneiousAction action : actionsList) {
            GeneiousActionOptions parentOp = action.getOptions().getParentOptions();
            if(parentOp != null) {
                final GeneiousAction originalAction = action;
                GeneiousAction newAction = originalAction;
                // A child that also names a main menu is wrapped in a copy with no main menu
                // location, so it shows only inside the submenu; the copy forwards actionPerformed
                // to the original.
                if(newAction.getMainMenuLocation() != MainMenu.NotPresent) {
                    newAction = new GeneiousAction(originalAction) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            originalAction.actionPerformed(e);
                        }
                    }.setMainMenuLocation(MainMenu.NotPresent);
                }
                arrangedOps.add(newAction);
                GeneiousAction.SubMenu parent = parentActions.get(parentOp);
                List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();
                subMenuActions.add(newAction);
                // An existing SubMenu's children, including the dividers it got when created, are
                // carried over; only a parent's first child adds the parent's submenu divider
                // positions.
                if(parent != null) {
                    arrangedOps.remove(parent);
                    subMenuActions.addAll(parent.getSubMenuActions());
                } else {
                    for(Double dDivider : parentOp.getSubmenuDividerPositions()) {
                        subMenuActions.add(new GeneiousAction.Divider().setInPopupMenu(true, dDivider));
                    }
                }
               // Sorted in popup order each time, so the result does not depend on the order the
               // actions arrived in.
               subMenuActions = GeneiousAction.getActionsInPopupMenuOrder(subMenuActions);
               parent = new GeneiousAction.SubMenu(parentOp, subMenuActions);
               arrangedOps.add(parent);
               parentActions.put(parentOp, parent);
            } else {
                arrangedOps.add(action);
            }
        }


        InputMap inputMap = viewerPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = viewerPanel.getActionMap();

        boolean addedSeparator = false;
        // Each action with a main menu location goes into that menu's list; the switch has no case
        // for View, Import, Grid or Collaboration, so such actions are left out of this bar.
        for(GeneiousAction action : arrangedOps) {
            if(action.getMainMenuLocation() != MainMenu.NotPresent) {
                switch (action.getMainMenuLocation()) {
                    case File:
                        fileActions.add(action);
                        break;
                    case Edit:
                        // One divider at 0.4 is added the first time an Edit action lies past 0.4.
                        if(!addedSeparator && action.getOptions().getMainMenuPosition() > 0.4) {
                            addedSeparator = true;
                            editActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.File, 0.4));
                        }
                        editActions.add(action);
                        break;
                    case Help:
                        helpActions.add(action);
                        break;
                    case Sequence:
                        // Each Sequence action below 0.1 adds a divider at 0.1, closing off the
                        // top group.
                        if(action.getOptions().getMainMenuPosition() < 0.1) {
                            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Sequence, 0.1));
                        }
                        sequenceActions.add(action);
                        break;
                    case Tools:
                        toolsActions.add(action);
                        break;
                    case AnnotateAndPredict:
                        annotateActions.add(action);
                        break;
                    case Export:

                    exportActions.add(action);
                }
                continue;
            }
            // Actions outside any main menu that have a shortcut are bound in the viewer panel's
            // WHEN_IN_FOCUSED_WINDOW maps, keyed by identifier, so the shortcut works while the
            // frame has focus.
            if(action.getShortcut() != null) {
                actionMap.put(action.getIdentifier(), action);
                inputMap.put(action.getShortcut(), action.getIdentifier());
            }
        }

        // Created per frame because each one splits this frame's viewer panel; the vertical
        // options pass true, the horizontal ones false.
        GeneiousAction splitVerticalAction = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewerPanel.split(true);
            }
        };
        GeneiousAction splitHorizontalAction = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewerPanel.split(false);
            }
        };

        JMenu file = createMenu(fileActions, "File", documentFrame);
        if(!exportActions.isEmpty()) {
            // Export goes four items from the end of File, and the separator then goes in at the
            // same offset, which now lands just after Export. With ten File items, Export takes
            // index 6 and the separator index 7, leaving the former last four items below them.
            file.add(createMenu(exportActions, "Export", documentFrame), file.getItemCount()-4);
            file.add(new JPopupMenu.Separator(), file.getItemCount()-4);
        }
        menu.add(file);
        menu.add(createMenu(editActions, "Edit", documentFrame));
        menu.add(createMenu(Arrays.asList(splitHorizontalAction, splitVerticalAction), "View", documentFrame));

        // Tools appears only when some action targets it; fixed dividers at 0.1, 0.2, 0.3 and 0.9,
        // plus 0.88 while the Collaboration menu is visible, split its groups, and the two
        // standard tools actions are always added.
        if(!toolsActions.isEmpty()) {
            toolsActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Tools, 0.1));
            toolsActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Tools, 0.2));
            toolsActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Tools, 0.3));
            if(isCollaborationMenuVisible()) {
                toolsActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Tools, 0.88));
            }
            toolsActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Tools, 0.9));
            toolsActions.add(ApplicationController.toolsActionOne);
            toolsActions.add(ApplicationController.toolsActionTwo);
            menu.add(createMenu(toolsActions, "Tools", documentFrame));
        }

        if(!sequenceActions.isEmpty()) {
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Sequence, 0.3));
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Sequence, 0.4));
            menu.add(createMenu(sequenceActions, "Sequence", documentFrame));
        }

        if(!annotateActions.isEmpty()) {
            annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.AnnotateAndPredict, 0.2));
            annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.AnnotateAndPredict, 0.3));

            // The loop breaks right after adding the divider, which also stops it iterating over
            // the list it just changed.
            for(GeneiousAction action : annotateActions) {
                if(action.getOptions().getMainMenuPosition() > 0.6) {
                    annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.AnnotateAndPredict, 0.6));
                    break;
                }
            }

            menu.add(createMenu(annotateActions, "Annotate & Predict", documentFrame));
        }

        menu.add(createMenu(helpActions, "Help", documentFrame));
        documentFrame.setJMenuBar(menu);
	}

    // Wraps every operation from OperationRegistry.getOperations(false) in an OperationAction that
    // reads its documents, selection and save action from this frame when asked.
    private Collection<? extends GeneiousAction> getOperationActions(ISeekDocumentFrame documentFrame) {
        List<GeneiousAction> operationActions = new ArrayList<GeneiousAction>();

        // The actions reach the frame only through a WeakReference, so the menu bar's actions do
        // not by themselves keep the frame reachable.
        final WeakReference<ISeekDocumentFrame> documentFrameWeakReference = new WeakReference<ISeekDocumentFrame>(documentFrame);

        for(DocumentOperation op : OperationRegistry.getOperations(false)) {
            OperationAction action = new OperationAction(op, documentFrame.getDocumentPanel()) {
                @Override
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    SequenceSelection selection = documentFrameWeakReference.get().getSequenceSelection();
                    // A frame with no selection yields an empty SequenceSelection rather than
                    // null.
                    return new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(
                            documentFrameWeakReference.get().getDocumentPanel().getDocuments(),
                            selection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : selection
                    );
                }

                @Override
                public GeneiousAction getSaveAction() {
                    return documentFrameWeakReference.get().getDocumentPanel().getSaveAction();
                }

                @Override
                public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> annotatedPluginDocuments) {
                    // The destination is the database of the first document, or null when that
                    // database isn't writable.
                    DatabaseService service = annotatedPluginDocuments.get(0).getDatabase();
                    return service instanceof WritableDatabaseService ? (WritableDatabaseService) service : null;
                }
            };
            action.setSemiDisabledMessage(OperationRegistry.getSemiDisabledMessage(action.getName(), op.getHelp()));
            // An operation whose selection signatures don't match the frame's documents stays in
            // the menu but is semi-disabled, with a message built from its name and help.
            action.setSemiDisabled(!DocumentSelectionSignature.matches(op.getSelectionSignatures(),
                    documentFrameWeakReference.get().getDocumentPanel().getDocuments()));
            operationActions.add(action);
        }
        return operationActions;
    }

    // Collects the registered wrappers for the actions the frame's viewers offer, selected viewer
    // first. Each identifier is added once, as the first wrapper registered for it; an action no
    // factory declared makes it throw.
    private Collection<? extends GeneiousAction> getViewerExternalActions(SplittableViewersPanel containingPanel) {
        List<GeneiousAction> viewerExternalActions = new ArrayList<GeneiousAction>();
        List<DocumentViewerWrapper> viewers = containingPanel.getViewerWrappersWithSelectedFirst();
        final Map<String, List<ExternalAction>> actionRegister = getExternalActionsByIdentifier();
        Set<String> addedActions = new HashSet<String>();
        for(DocumentViewerWrapper viewerWrapper : viewers) {
            ActionProvider provider = viewerWrapper.getActionProvider();
            if(provider == null) {
                continue;
            }
            for(GeneiousAction action : provider.getExternalActions()) {
                if(!addedActions.add(action.getIdentifier())) {
                    continue;
                }
                List<ExternalAction> registeredVersions = actionRegister.get(action.getIdentifier());
                if(registeredVersions == null) {
                    throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() +
                            ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");
                }

                viewerExternalActions.add((GeneiousAction) registeredVersions.get(0));
            }
        }
        return viewerExternalActions;
    }

    // Builds a plain JMenu from the actions in main menu order, logging item selections the same
    // way as the main bar's menus.
    private static JMenu createMenu(List<GeneiousAction> actions, String name, final ISeekDocumentFrame frame) {
        final JMenu menu = new JMenu(name);
        menu.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                Object item = event.getItem();
                if (event.getStateChange() == ItemEvent.SELECTED && item instanceof AbstractButton) {
                    logger.info("menuBarActivated=" + ((AbstractButton) item).getText());
                }
            }
        });
        for(GeneiousAction action : GeneiousAction.getActionsInMainMenuOrder(actions)) {
            menu.add((Component) action.asMenuItem());
        }
        // Only on Mac; the check runs each time the menu opens, and deselecting or cancelling
        // enables the menu again so it isn't left disabled.
        if(SystemUtilities.isMac()) {
            final JMenu finalMenu = menu;
            menu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    // Keep the menu disabled while a modal dialog owned by the frame is showing
                    for(Window window : frame.getOwnedWindows()) {
                        if(window instanceof Dialog && window.isShowing()) {
                            Dialog dialog = (Dialog)window;
                            if(dialog.isModal()) {
                                finalMenu.setEnabled(false);
                                return;
                            }
                        }
                    }
                    finalMenu.setEnabled(true);
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                    finalMenu.setEnabled(true);
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                    finalMenu.setEnabled(true);
                }
            });
        }
        return menu;
    }

    public GeneiousActionToolbar getToolBar() {
		return toolBar;
	}

	// Null while the target isn't showing, so standard actions are updated for no target rather
	// than a hidden one.
	public JComponent getMenuTargetComponent() {
        if(!menuTargetComponent.isShowing()) {
            return null;
        }
		return menuTargetComponent;
	}

    // Must be called on the event dispatch thread; it updates the standard actions for the current
    // target and then rebinds viewer external actions.
    public void refreshMenu() {
        EdtUtilities.assertEventDispatchThread();
        standardActions.updateForTarget(getMenuTargetComponent());
        refreshMenuLocked();
    }

    public void refreshMenuSoon() {
        // Queues the one shared refreshRunnable with CallSoon instead of refreshing at once.
        CallSoon.add(refreshRunnable);
    }

    public void visibleViewerChanged() {
        refreshMenu();
    }

    // Takes the write side of annotationLock with a new key; if any generator addition still holds
    // a read key, the whole attempt is queued again on the event dispatch thread and retried until
    // it succeeds.
    private void refreshMenuLocked() {
        final Object lock = new Object();
        if(!annotationLock.tryAcquireWriteLock(lock)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshMenuLocked();
                }
            });
            return;
        }
        try {
            bindViewerActions();
        } finally {
            // Released in finally; a write owner left set would make every later
            // tryAcquireWriteLock fail and every refresh retry endlessly.
            annotationLock.releaseWriteLock(lock);
        }
    }

    // Points each registered external action wrapper at the matching action of a viewer in the
    // panel around the menu target, so the menu items act on that viewer.
    private void bindViewerActions() {
        // A document table is found only when the main frame has focus and a database panel is
        // selected; a bound action expands its preview panel when run.
        DocumentTablePanel documentTable = null;
        final Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (focusedWindow instanceof ISeekFrame) {
            ServicePanel activeServicePanel = ServicePanelManager.getInstance().getSelectedServicePanel();
            //noinspection InstanceofConcreteClass
            if (activeServicePanel instanceof DatabaseServicePanel) {
                documentTable = ((DatabaseServicePanel) activeServicePanel).getDocumentTablePanel();
            }
        }
        // The viewer panel comes from the menu target's ancestors first, then from the selected
        // database panel or the focused document frame; when none is found nothing is rebound.
        AbstractViewersPanel viewerPanel = AbstractViewersPanel.getDocumentPanelParent(menuTargetComponent);
        if (viewerPanel == null) {
            if (focusedWindow instanceof ISeekFrame) {
                ServicePanel activeServicePanel = ServicePanelManager.getInstance().getSelectedServicePanel();
                //noinspection InstanceofConcreteClass
                if (activeServicePanel instanceof DatabaseServicePanel) {
                    viewerPanel = ((DatabaseServicePanel) activeServicePanel).getDocumentTablePanel().getViewersPanel();
                }
            } else if (focusedWindow instanceof ISeekDocumentFrame) {
                viewerPanel = ((ISeekDocumentFrame) focusedWindow).getDocumentPanel();
            }
        }
        if (viewerPanel == null) {
            return;
        }
        viewerPanel.refreshFocusOwner();
        // Building the index resets every wrapper's internal action to null, so any action not
        // rebound below stays unbound.
        final Map<String, List<ExternalAction>> actionRegister = getExternalActionsByIdentifier();
        List<DocumentViewerWrapper> viewers = viewerPanel.getViewerWrappersWithSelectedFirst();
        // Reversed so the selected viewer is handled last: for an identifier several viewers
        // share, its setInternalAction call is the final one.
        Collections.reverse(viewers);
        final AbstractViewersPanel finalViewerPanel = viewerPanel;
        for(final DocumentViewerWrapper viewerWrapper : viewers) {
            ActionProvider provider = viewerWrapper.getActionProvider();
            if(provider == null) {
                continue;
            }
            for(GeneiousAction action : provider.getExternalActions()) {
                List<ExternalAction> registeredVersions = actionRegister.get(action.getIdentifier());
                if(registeredVersions == null) {
                    String message = "A DocumentViewer returned an external action (" + action.getName() +
                            ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()";
                    // Generator action identifiers are in disabledActionIds, so a viewer still
                    // offering one after its plugin went away only logs a warning; any other
                    // unknown identifier throws.
                    if(disabledActionIds.contains(action.getIdentifier())) {
                        DebugLog.warn("This should only happen if you disabled a plugin while the sequence viewer was showing: " + message);
                        continue;
                    }
                    throw new RuntimeException(message);
                }
                final DocumentTablePanel finalDocumentTable = documentTable;
                for(ExternalAction registeredVersion : registeredVersions) {
                    // The runnable given with the action expands the table's preview panel, when
                    // there is a table, and selects the viewer that supplied the action.
                    registeredVersion.setInternalAction(action, new Runnable(){
                        @Override
                        public void run() {
                            if(finalDocumentTable != null){
                                finalDocumentTable.setPreviewPanelNotCollapsed();
                            }
                            finalViewerPanel.setSelectedViewer(viewerWrapper);
                        }
                    });
                }
            }
        }
    }

    // Identifiers of generator-created external actions, added by
    // ActionRegistrationListener.generatorAdded and never removed in this class.
    final Set<String> disabledActionIds = new HashSet<String>();
    // Builds a new map from identifier to every wrapper with that identifier, viewer factory
    // wrappers before generator wrappers. Each wrapper's internal action is reset to null on the
    // way, so any caller clears current bindings until the next refresh.
    final Map<String, List<ExternalAction>> getExternalActionsByIdentifier() {
        Map<String, List<ExternalAction>> result = new HashMap<String, List<ExternalAction>>();
        for(List<ExternalAction> actions : viewerFactoryActions.values()) {
            indexActions(result, actions);
        }
        indexActions(result, generatorActions.values());
        return result;
    }

    private static void indexActions(final Map<String, List<ExternalAction>> result,
                                     Collection<ExternalAction> toAdd) {
        for(ExternalAction action : toAdd) {
            action.setInternalAction(null, null);
            String identifier = ((GeneiousAction) action).getIdentifier();
            // The first wrapper of an identifier creates its list and later ones are appended, so
            // the same action offered by two factories yields a list of two.
            if(result.get(identifier) == null) {
                result.put(identifier, new ArrayList<ExternalAction>());
            }
            result.get(identifier).add(action);
        }
    }

    private Map<MainMenu, GMenu> menuByLocation = new HashMap<MainMenu, GMenu>();
    // Actions for the document table's popup in the order added; a rebuilt SubMenu replaces its
    // earlier version here.
    private List<GeneiousAction> tablePopupActions = new ArrayList<GeneiousAction>();

    // Main entry for placing an action. registerShortcut lists it for shortcut editing, or when
    // false resets its shortcut to the default; addToTablePopup decides whether popup actions join
    // tablePopupActions; mnemonic is passed to the host with the menu item.
    void addActionInternal(final GeneiousAction action, final boolean registerShortcut, final boolean addToTablePopup, final Character mnemonic) {
        if(!(action instanceof GeneiousAction.SubMenu) && ! (action instanceof GeneiousAction.Divider) && registerShortcut) {
            shortcutOptions.put(action.getIdentifier(), action.getOptions());
        }

        // With registerShortcut false, a shortcut other than the default is overridden with the
        // default.
        if(!registerShortcut && action.getShortcut() != action.getOptions().getDefaultShortcut()) {
            action.getOptions().setOverrideShortcut(action.getOptions().getDefaultShortcut());
        }
        GeneiousActionOptions parentOp = action.getOptions().getParentOptions();
        GeneiousAction actionLocal = action;
        if(parentOp != null) {
            DebugLog.info("addAction: " + parentOp.getName() + ">>" + actionLocal.getName());
            // Wrapped so the child appears only in its parent's submenu; the copy forwards
            // actionPerformed to the original.
            if(actionLocal.getMainMenuLocation() != MainMenu.NotPresent) {
                final GeneiousAction originalAction = actionLocal;
                GeneiousAction newAction = new GeneiousAction(originalAction) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        originalAction.actionPerformed(e);
                    }
                }.setMainMenuLocation(MainMenu.NotPresent);
                actionLocal = newAction;
            }

            // A child of a toolbar parent also gets its own toolbar entry, apart from the SubMenu.
            if(parentOp.isInMainToolbar()) {
                addToToolbar(actionLocal);
            }


            // Children of the align/assemble parent also go into the table popup one by one,
            // besides the SubMenu added below.
            if(parentOp == GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS && actionLocal.isInPopupMenu() && addToTablePopup) {
                tablePopupActions.add(actionLocal);
            }
            // The child itself goes to the host too; when it was wrapped its location is
            // NotPresent, so placeInMenu stops after the host call.
            placeInMenu(actionLocal, mnemonic);

            GeneiousAction.SubMenu parent = popupSubMenus.get(parentOp);
            List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();

            subMenuActions.add(actionLocal);

            // An existing SubMenu for the parent is taken out of menus, toolbar and popup before
            // the merged one replaces it; the parent's divider positions are added only for its
            // first child.
            if(parent != null) {
                removeAction(parent);
                tablePopupActions.remove(parent);
                subMenuActions.addAll(parent.getSubMenuActions());

            } else {
                for(Double dDivider : parentOp.getSubmenuDividerPositions()) {
                    subMenuActions.add(new GeneiousAction.Divider().setInPopupMenu(true, dDivider));
                }

            }
            subMenuActions = GeneiousAction.getActionsInPopupMenuOrder(subMenuActions);
            // From here on the SubMenu stands in for the action, so the popup, toolbar and menu
            // steps below place the submenu.
            actionLocal = new GeneiousAction.SubMenu(parentOp, subMenuActions);
            popupSubMenus.put(parentOp, (GeneiousAction.SubMenu) actionLocal);
        }
        if(actionLocal.isInPopupMenu() && addToTablePopup) {
            tablePopupActions.add(actionLocal);
        }       
        // Read as (not a divider and in a main menu) or in the main toolbar: every non-divider
        // main menu action is offered to the host's toolbar, which decides whether a button is
        // made.
        if(!(actionLocal instanceof GeneiousAction.Divider) && actionLocal.getMainMenuLocation() != MainMenu.NotPresent || actionLocal.isInMainToolbar()) {
            addToToolbar(actionLocal);
        }
        placeInMenu(actionLocal, mnemonic);
    }

    // Asks the host for the menu component, inserts it into its main menu at an index found from
    // mainMenuPositions and records its position. With positions [0.1, 0.5, 0.78], a request for
    // 0.3 goes in at index 1; with equal positions the names are compared ignoring case, and a
    // separator counts as "Divider".
    private void placeInMenu(final GeneiousAction action, final Character mnemonic) {        
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                JComponent component = host.addToMenu(action, mnemonic);

                // A null component means the host made no menu item, so nothing is inserted and no
                // position recorded.
                if (component == null) {
                    return;
                }

                if (action.getDescription() != null && !action.getDescription().equals("")) {
                    component.setToolTipText(action.getDescription());
                }
                MainMenu location = action.getMainMenuLocation();

                // NotPresent actions get a component from the host but are not put into any main
                // menu.
                if(location == MainMenu.NotPresent) {
                    return;
                }

                ArrayList<Double> menuPositions = mainMenuPositions.get(location);

                // Stays -1 when no later position is found, and adding at index -1 appends the
                // component at the end.
                int locationInMenu = -1;

                double requestedPosition =   action.getOptions().getMainMenuPosition();
                GMenu menu = menuByLocation.get(location);

                if(menu == null) {
                    throw new NullPointerException("no such menu");
                }

                if(action.getName() == null) {
                    throw new NullPointerException("action has no name");
                }

                // Also bounded by the item count, so no position is matched to a menu index that
                // has no item.
                for(int position = 0; position < menuPositions.size() && position < menu.getItemCount(); ++position) {
                    Double menuValue = menuPositions.get(position);
                    if(menuValue > requestedPosition){
                        //signals insert here
                        locationInMenu = position;
                        break;
                    } else if(menuValue == requestedPosition) {
                        JMenuItem menuItem = menu.getItem(position);
                        String name = menuItem == null ? "Divider" : menuItem.getText();
                        if(     action.getName().compareToIgnoreCase(name) < 0) {
                            locationInMenu = position;
                            break;
                        }
                    }
                }

                switch(location) {
                    case File: fileMenu.add(component, locationInMenu); break;
                    case Edit: editMenu.add(component, locationInMenu); break;
                    case Help: helpMenu.add(component, locationInMenu); break;
                    case Sequence: sequenceMenu.add(component, locationInMenu); break;
                    case Tools: toolsMenu.add(component, locationInMenu); break;
                    case AnnotateAndPredict: annotateMenu.add(component, locationInMenu); break;
                    case Export: exportMenu.add(component, locationInMenu); break;
                    case View: viewMenu.add(component, locationInMenu); break;
                    case Import: importMenu.add(component, locationInMenu); break;
                    case Pro: throw new IllegalStateException("Pro menu no longer exists, action \"" + action.getName() + "\" cannot go there.");
                    case Collaboration:
                        collaborationMenu.add(component, locationInMenu);
                        if(!(action instanceof GeneiousAction.Divider)) {
                            collaborationMenu.setVisible(true);
                            collaborationVisible = true;
                        }
                        break;
                    case Grid:
                        gridMenu.add(component, locationInMenu);
                        if(!(action instanceof GeneiousAction.Divider)) {
                            gridMenu.setVisible(true);
                            gridVisible = true;
                        }
                        break;
                }
                // The requested position is added and the list resorted, so the new value sits at
                // the index the component was given.
                menuPositions.add(action.getOptions().getMainMenuPosition());

                Collections.sort(menuPositions);


                // Adds a divider at 0.49 when the new item lies above 0.49 and the value just
                // below the highest is under 0.49. For [0.2] plus 0.6 the divider goes in; for
                // [0.2, 0.49, 0.6] plus 0.7 it doesn't. The divider's own 0.49 is not above 0.49,
                // so adding it doesn't trigger this again.
                if(location == MainMenu.Sequence && requestedPosition > 0.49 && (menuPositions.size() == 1 || menuPositions.get(menuPositions.size()-2) < 0.49)) {
                    addAction(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Sequence, 0.49));
                }

                // Same rule for Annotate & Predict, with the divider at 0.6.
                if(location == MainMenu.AnnotateAndPredict && requestedPosition > 0.6 && (menuPositions.size() == 1 || menuPositions.get(menuPositions.size()-2) < 0.6)) {
                    addAction(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.AnnotateAndPredict, 0.6));
                }
            }
        });
    }

    // Adds a button only when the host returns one; isInMainToolbar is passed so the toolbar knows
    // whether it is a main toolbar entry.
    private void addToToolbar(final GeneiousAction action) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                AbstractButton button = host.addToToolbar(action);
                if (button != null) {
                    toolBar.addButton(button, action.isInMainToolbar());
                    toolBar.revalidate();
                }
            }
        });
    }

    // Undoes addActionInternal for one action, on the event dispatch thread.
    final void removeAction(final GeneiousAction action) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                GeneiousActionOptions parentOp;

                parentOp = action.getOptions().getParentOptions();

                // For a child, the parent's SubMenu is rebuilt without every child sharing the
                // action's identifier; a SubMenu for the parent must exist, or an
                // IllegalStateException is thrown.
                if(parentOp != null) {
                    GeneiousAction.SubMenu parent = popupSubMenus.get(parentOp);
                    DebugLog.info("removeAction: " + parentOp.getName() + ">>" + action.getName());
                    if(parent == null) {
                        throw new IllegalStateException("popupParentActions is null for " + parentOp.getName() + ", map:\n" + popupSubMenus);
                    }
                    List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>(parent.getSubMenuActions());
                    List<GeneiousAction> actionCopy = new ArrayList<GeneiousAction>(subMenuActions);
                    for(GeneiousAction action2 : actionCopy) {
                        if(action.getIdentifier().equals(action2.getIdentifier())) {
                            subMenuActions.remove(action2);
                        }
                    }

                    popupSubMenus.remove(parentOp);
                    // When the parent sits in the popup, the child is also taken out of
                    // tablePopupActions.
                    if(parentOp.isInPopupMenu()) {
                        tablePopupActions.remove(action);
                    }

                    boolean onlyDividers = true;
                    for(GeneiousAction a : subMenuActions) {
                        if(!(a instanceof GeneiousAction.Divider)) {
                            onlyDividers = false;
                            break;
                        }
                    }

                    // The old SubMenu is removed through this same method; a replacement is added
                    // back only if some non-divider child remains.
                    removeAction(parent);
                    if(!onlyDividers) {
                        GeneiousAction.SubMenu newParent = new GeneiousAction.SubMenu(parentOp, subMenuActions);
                        popupSubMenus.put(parentOp, newParent);
                        addAction(newParent);
                    }


                }
                // The host returns a component only if it placed one; then the component leaves
                // its menu and one equal position value is dropped, keeping the list's count in
                // step with the menu's items.
                JComponent component = host.removeFromMenu(action);
                if (component != null) {
                    menuByLocation.get(action.getMainMenuLocation()).remove(component);

                    if(action.getMainMenuLocation() == MainMenu.Collaboration) {
                        hideIfEmpty(collaborationMenu);
                    } else if(action.getMainMenuLocation() == MainMenu.Grid) {
                        hideIfEmpty(gridMenu);
                    }

                    mainMenuPositions.get(action.getMainMenuLocation()).remove(action.getOptions().getMainMenuPosition());
                }
                if(host.removeFromToolbar(action) != null) {
                    toolBar.removeAction(action);
                }
                // Taken out of the table popup in every case, even if it was never there.
                tablePopupActions.remove(action);
            }
        });
    }

    // getItem returns null for entries that aren't JMenuItems, such as separators, so a menu left
    // with only separators is hidden.
    private static void hideIfEmpty(JMenu menu) {
        boolean isEmpty = true;
        for(int menuItemIndex = 0; menuItemIndex < menu.getItemCount(); ++menuItemIndex) {
            if(menu.getItem(menuItemIndex) != null) {
                isEmpty = false;
                break;
            }
        }
        if(isEmpty) {
            menu.setVisible(false);
        }
    }

    // Places the actions of a newly selected service; the list is cached per service so
    // removeServiceActions and serviceSelected later find the same action objects, and each is
    // added with addToTablePopup false.
    void addServiceActions(ServiceEvents service) {
        List<GeneiousAction> actions = collectServiceActions(service);
        if(actions == null) {
            return;
        }
        host.cachePopupActions(service, new ArrayList<GeneiousAction>(actions));        

        for(final GeneiousAction action : actions) {
            addActionInternal(action, true, false, null);
        }
    }

    // Returns the selected-only actions, each marked disabled through the host, followed by the
    // always-enabled ones registered as pending. A wrapper without a service, or a null from
    // either getter, throws.
    private List<GeneiousAction> collectServiceActions(ServiceEvents service) {
        GeneiousService geneiousService = service.getService();
        if(geneiousService == null) {
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\n" +
                    "when getting service actions for menu");
        }

        List<GeneiousAction> registeredActions = geneiousService.getActionsEnabledWhenServiceSelected();
        if(registeredActions == null) {
            throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
        }
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(registeredActions);

        for(GeneiousAction action : actions) {
            host.markDisabled(action);
        }

        List<GeneiousAction> alwaysEnabledActions = geneiousService.getActionsAlwaysEnabled();
        if(alwaysEnabledActions == null) {
            throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
        }

        for (GeneiousAction alwaysEnabledAction : alwaysEnabledActions) {
            host.registerPendingAction(alwaysEnabledAction);
        }

        actions.addAll(alwaysEnabledActions);

        return actions;
    }

    // One shared runnable that refreshMenuSoon hands to CallSoon on every request.
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshMenu();
        }
    };

    // Registers the shortcut and allows the table popup.
    public void addAction(GeneiousAction action) {
        addActionInternal(action, true, true, null);
    }

    // Installed on every main menu in mainFrameInit; all three callbacks are empty.
    private final MenuListener menuListener = new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
    };

    // Removes exactly the actions cached by addServiceActions; a service with no cached actions is
    // ignored.
    void removeServiceActions(ServiceEvents service) {
        List<GeneiousAction> actions = host.getCachedPopupActions(service);
        if(actions == null) {
            return;
        }
        for(GeneiousAction a : actions) {
            removeAction(a);
        }
    }

    // Updates each cached action of the selected service through the host; a service with none is
    // ignored.
    public void serviceSelected(ServiceEvents service) {
        List<GeneiousAction> actions = host.getCachedPopupActions(service);
        if(actions == null) {
            return;
        }
        for(GeneiousAction a : actions) {
            host.updateAction(a);
        }
    }

    public void serviceUnselected() {
        host.refreshEnabledState();
    }

    public List<GeneiousAction> getTablePopupActions() {
        // Returns the live list.
        return tablePopupActions;
    }

    // Collects always-enabled actions, selected-only actions and the service tree's popup actions
    // for the selected writable services, in that order, keeping only those flagged for the popup
    // menu.
    public List<GeneiousAction> getPopupActions(ServiceEvents service) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();


        List<GeneiousAction> tempActions = new ArrayList<GeneiousAction>(service.getService().getActionsAlwaysEnabled());
        List<GeneiousAction> actionsWhenServSelected = service.getService().getActionsEnabledWhenServiceSelected();
        assert actionsWhenServSelected != null;
        tempActions.addAll(actionsWhenServSelected);
        List<WritableDatabaseService> writeableServices = mainFrameHelper.getSelectedWritableDatabaseServices(true);
        tempActions.addAll(ServiceTree.getPopupActions(service, writeableServices));

        if(tempActions.size() == 0) {
            return actions;
        }


        for(GeneiousAction action : tempActions) {
            if(action.isInPopupMenu()) {
                actions.add(action);
            }
        }
        return actions;
    }

    public MainFrameHelper getMainFrameHelper() {
	    return mainFrameHelper;
    }

    // Both maps come from the main frame's root pane, the input map for WHEN_IN_FOCUSED_WINDOW.
    public InputMap getInputMap() {
        return GuiUtilities.getMainFrame().getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
       return GuiUtilities.getMainFrame().getRootPane().getActionMap();
    }

    // Shared by all instances: ActionRegistrationListener takes read keys and refreshMenuLocked
    // the write key.
    final static AnnotationGeneratorLock annotationLock = new AnnotationGeneratorLock();

    // Not a blocking lock: readers only record keys, and a writer succeeds only when no read key
    // is held and no writer owns it; otherwise tryAcquireWriteLock returns false and the caller
    // must retry. Every method synchronizes on the lock object.
    static class AnnotationGeneratorLock {
        private final Set<Object> readLocks = new HashSet<Object>();
        private Object writeOwner = null;

        synchronized void acquireReadLock(Object key) {
            // Each caller passes a new Object, so two pending generator additions hold two
            // separate keys.
            readLocks.add(key);
        }

        synchronized void releaseReadLock(Object key) {
            readLocks.remove(key);
        }

        /**
         * Logs and returns false on failure instead of waiting.
         */
        synchronized boolean tryAcquireWriteLock(Object key) {
            if(readLocks.isEmpty() && writeOwner == null) {
                writeOwner = key;
                return true;
            }
            DebugLog.info("Failed to get read lock for AnnotationGeneratorLock");
            return false;
        }

        synchronized void releaseWriteLock(Object key) {
            // Only the owner's key is expected here; with assertions off, any call clears the
            // owner.
            assert writeOwner == key;
            writeOwner = null;
        }
    }
}
