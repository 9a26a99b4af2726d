package com.nordedex.geneious.publicapi.plugin;

import javax.swing.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes where and how a GeneiousAction appears: its name, description, icons, its place in the
 * main menu, the popup menu and the main toolbar, its shortcut, and its parent when it sits in a submenu.
 * The setters return this so that options can be built in one expression.
 */
public class GeneiousActionOptions {

    /** The main menu an action goes into. */
    public enum MainMenu {
        File, Edit, View, Import, Export, Tools, Sequence, AnnotateAndPredict, Collaboration, Grid, Window, Help, Pro, NotPresent
    }

    /** The kind of operation an action runs, for grouping operations of one kind under one action. */
    public enum Category {
        None, Alignment, Assembly, TreeBuilding, GenomeVsGenomeAlignment, StructureAlignment
    }

    /** Parent options of the "Align/Assemble" toolbar and menu group. */
    public static final GeneiousActionOptions ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS =
            new GeneiousActionOptions("Align/Assemble", "Align or assemble the selected sequences")
                    .setMainMenuLocation(MainMenu.Tools, 0.2).setInMainToolbar(true, 0.2).setInPopupMenu(true, 0.2);

    /** Told when the user changes the shortcut of an action (identified as GeneiousAction.getIdentifier). */
    public interface ShortcutChangeListener {
        void shortcutChanged(String actionId, KeyStroke shortcut);
    }

    private static final List<ShortcutChangeListener> shortcutChangeListeners = new java.util.concurrent.CopyOnWriteArrayList<ShortcutChangeListener>();

    public static void addShortcutChangeListener(ShortcutChangeListener listener) {
        shortcutChangeListeners.add(listener);
    }

    private String name;
    private String description;
    private Icons icons;
    private Category category = Category.None;
    private MainMenu mainMenuLocation = MainMenu.NotPresent;
    private double mainMenuPosition = 0.5;
    private boolean inPopupMenu;
    private double popupMenuPosition = 0.5;
    private boolean inMainToolbar;
    private double mainToolbarPosition = 0.5;
    private String toolbarName;
    private KeyStroke defaultShortcut;
    private KeyStroke overrideShortcut;
    private boolean proOnly;
    private boolean availableToWorkflows = true;
    private GeneiousActionOptions parentOptions;
    private final List<GeneiousActionOptions> childOptions = new ArrayList<GeneiousActionOptions>();
    private double[] submenuDividerPositions = new double[0];

    public GeneiousActionOptions(String name) {
        this(name, null);
    }

    public GeneiousActionOptions(String name, String description) {
        this(name, description, null);
    }

    public GeneiousActionOptions(String name, String description, Icons icons) {
        this(name, description, icons, Category.None);
    }

    public GeneiousActionOptions(String name, String description, Icons icons, Category category) {
        this.name = name;
        this.description = description;
        this.icons = icons;
        this.category = category == null ? Category.None : category;
    }

    public GeneiousActionOptions(String name, String description, Icons icons, Category category, MainMenu mainMenuLocation,
                                 boolean inPopupMenu, boolean inMainToolbar, KeyStroke shortcut, boolean proOnly) {
        this(name, description, icons, category);
        setMainMenuLocation(mainMenuLocation);
        this.inPopupMenu = inPopupMenu;
        this.inMainToolbar = inMainToolbar;
        this.defaultShortcut = shortcut;
        this.proOnly = proOnly;
    }

    /**
     * Puts child into the submenu of parent: child's copy gets parent as its parent options and is
     * added to parent's children. Returns the child's copy.
     */
    public static GeneiousActionOptions createSubmenuActionOptions(GeneiousActionOptions parent, GeneiousActionOptions child) {
        GeneiousActionOptions copy = child.copy();
        copy.parentOptions = parent;
        parent.childOptions.add(copy);
        return copy;
    }

    /** A copy with the same settings and parent (not added to the parent's children). */
    GeneiousActionOptions copy() {
        GeneiousActionOptions c = new GeneiousActionOptions(name, description, icons, category);
        c.parentOptions = parentOptions;
        c.mainMenuLocation = mainMenuLocation;
        c.mainMenuPosition = mainMenuPosition;
        c.inPopupMenu = inPopupMenu;
        c.popupMenuPosition = popupMenuPosition;
        c.inMainToolbar = inMainToolbar;
        c.mainToolbarPosition = mainToolbarPosition;
        c.toolbarName = toolbarName;
        c.defaultShortcut = defaultShortcut;
        c.overrideShortcut = overrideShortcut;
        c.proOnly = proOnly;
        c.availableToWorkflows = availableToWorkflows;
        c.submenuDividerPositions = submenuDividerPositions.clone();
        return c;
    }

    public String getName() {
        return name;
    }

    public GeneiousActionOptions setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public GeneiousActionOptions setDescription(String description) {
        this.description = description;
        return this;
    }

    public Icons getIcons() {
        return icons;
    }

    public GeneiousActionOptions setIcons(Icons icons) {
        this.icons = icons;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public MainMenu getMainMenuLocation() {
        return mainMenuLocation;
    }

    public double getMainMenuPosition() {
        return mainMenuPosition;
    }

    public GeneiousActionOptions setMainMenuLocation(MainMenu location) {
        this.mainMenuLocation = location == null ? MainMenu.NotPresent : location;
        return this;
    }

    public GeneiousActionOptions setMainMenuLocation(MainMenu location, double position) {
        setMainMenuLocation(location);
        this.mainMenuPosition = position;
        return this;
    }

    public boolean isInPopupMenu() {
        return inPopupMenu;
    }

    public double getPopupMenuPosition() {
        return popupMenuPosition;
    }

    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu) {
        this.inPopupMenu = inPopupMenu;
        return this;
    }

    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu, double position) {
        this.inPopupMenu = inPopupMenu;
        this.popupMenuPosition = position;
        return this;
    }

    public boolean isInMainToolbar() {
        return inMainToolbar;
    }

    public double getMainToolbarPosition() {
        return mainToolbarPosition;
    }

    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar) {
        this.inMainToolbar = inMainToolbar;
        return this;
    }

    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar, double position) {
        this.inMainToolbar = inMainToolbar;
        this.mainToolbarPosition = position;
        return this;
    }

    /** The short name shown under the toolbar button; the action name when none was set. */
    public String getToolbarName() {
        return toolbarName != null ? toolbarName : name;
    }

    public GeneiousActionOptions setToolbarName(String toolbarName) {
        this.toolbarName = toolbarName;
        return this;
    }

    /** The shortcut in force: the override when one was set, otherwise the default. */
    public KeyStroke getShortcut() {
        return overrideShortcut != null ? overrideShortcut : defaultShortcut;
    }

    public KeyStroke getDefaultShortcut() {
        return defaultShortcut;
    }

    public GeneiousActionOptions setShortcutKey(KeyStroke shortcut) {
        this.defaultShortcut = shortcut;
        return this;
    }

    /** The user's own shortcut for the action (null returns to the default); listeners are told. */
    public void setOverrideShortcut(KeyStroke shortcut) {
        this.overrideShortcut = shortcut;
        String identifier = getIdentifier();
        for (ShortcutChangeListener listener : shortcutChangeListeners) {
            listener.shortcutChanged(identifier, getShortcut());
        }
    }

    /** The names of the parent options and of these options, joined by "/". */
    String getIdentifier() {
        StringBuilder id = new StringBuilder();
        for (GeneiousActionOptions o = parentOptions; o != null; o = o.parentOptions) {
            id.insert(0, o.getName() + "/");
        }
        return id.append(name).toString();
    }

    public boolean isProOnly() {
        return proOnly;
    }

    public GeneiousActionOptions setProOnly(boolean proOnly) {
        this.proOnly = proOnly;
        return this;
    }

    public boolean isAvailableToWorkflows() {
        return availableToWorkflows;
    }

    public GeneiousActionOptions setAvailableToWorkflows(boolean availableToWorkflows) {
        this.availableToWorkflows = availableToWorkflows;
        return this;
    }

    public GeneiousActionOptions getParentOptions() {
        return parentOptions;
    }

    public List<GeneiousActionOptions> getChildOptions() {
        return Collections.unmodifiableList(childOptions);
    }

    public double[] getSubmenuDividerPositions() {
        return submenuDividerPositions.clone();
    }

    public String toString() {
        return name;
    }
}
