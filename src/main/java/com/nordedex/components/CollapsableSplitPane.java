package com.nordedex.components;

import org.virion.jam.util.SimpleListenerManager;

import javax.swing.*;
import java.awt.*;
import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * A split pane whose side panel can be collapsed (hidden) and expanded again, and whose other
 * ("opposite") panel can be collapsed too, letting the side panel fill the space. The side panel is
 * the left component of a horizontal split and the bottom component of a vertical split.
 * The divider location is kept in the preferences given; the collapsed state of the side panel is kept
 * per state identifier (e.g. per folder view tab), in memory.
 */
public class CollapsableSplitPane extends JPanel {

    /** State of the side panel under a state identifier. */
    public enum CollapseState {
        normal, collapsed
    }

    private static final String DIVIDER_KEY = "dividerLocation";

    /** Told when the side panel is expanded, collapsed; and when the opposite panel is. */
    public final SimpleListenerManager expansionListeners = new SimpleListenerManager();
    public final SimpleListenerManager collapseListeners = new SimpleListenerManager();
    public final SimpleListenerManager oppositeExpansionListeners = new SimpleListenerManager();
    public final SimpleListenerManager oppositeCollapseListeners = new SimpleListenerManager();

    private final JSplitPane splitPane;
    private final Component sideComponent;
    private final Component oppositeComponent;
    private final int defaultDividerLocation;
    private boolean collapsed;
    private boolean oppositeCollapsed;
    private int lastDividerLocation;
    private Preferences preferences;
    private Preferences globalDefaultPreferences;
    private String stateIdentifier;
    private final Map<String, CollapseState> states = new HashMap<String, CollapseState>();

    public CollapsableSplitPane(int orientation, Component first, Component second, int defaultDividerLocation) {
        super(new BorderLayout());
        setOpaque(false);
        splitPane = new JSplitPane(orientation, true, first, second);
        splitPane.setBorder(null);
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(orientation == JSplitPane.HORIZONTAL_SPLIT ? 0 : 1);
        boolean horizontal = orientation == JSplitPane.HORIZONTAL_SPLIT;
        this.sideComponent = horizontal ? first : second;
        this.oppositeComponent = horizontal ? second : first;
        this.defaultDividerLocation = defaultDividerLocation;
        this.lastDividerLocation = defaultDividerLocation;
        if (defaultDividerLocation >= 0) {
            splitPane.setDividerLocation(defaultDividerLocation);
        }
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, this::dividerMoved);
        add(splitPane, BorderLayout.CENTER);
    }

    private void dividerMoved(PropertyChangeEvent e) {
        if (collapsed || oppositeCollapsed) {
            return;
        }
        int location = splitPane.getDividerLocation();
        if (location > 0) {
            lastDividerLocation = location;
            if (preferences != null) {
                preferences.putInt(DIVIDER_KEY, location);
            }
            if (globalDefaultPreferences != null) {
                globalDefaultPreferences.putInt(DIVIDER_KEY, location);
            }
        }
    }

    /** Hides or shows the side panel. */
    public void setCollapsed(boolean collapse) {
        if (collapse == collapsed) {
            return;
        }
        collapsed = collapse;
        states.put(stateIdentifier, collapse ? CollapseState.collapsed : CollapseState.normal);
        layoutComponents();
        (collapse ? collapseListeners : expansionListeners).fire();
    }

    /** Hides or shows the opposite panel (the side panel then fills the space). */
    public void setOppositeCollapsed(boolean collapse) {
        if (collapse == oppositeCollapsed) {
            return;
        }
        oppositeCollapsed = collapse;
        layoutComponents();
        (collapse ? oppositeCollapseListeners : oppositeExpansionListeners).fire();
    }

    /** Makes sure the bottom (vertical split) or right (horizontal split) component shows. */
    public void setBottomOrRightComponentNotCollapsed() {
        if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            setCollapsed(false);
        } else {
            setOppositeCollapsed(false);
        }
    }

    private void layoutComponents() {
        sideComponent.setVisible(!collapsed);
        oppositeComponent.setVisible(!oppositeCollapsed);
        if (!collapsed && !oppositeCollapsed) {
            splitPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize") > 0 ? UIManager.getInt("SplitPane.dividerSize") : 6);
            if (lastDividerLocation >= 0) {
                splitPane.setDividerLocation(lastDividerLocation);
            }
        } else {
            splitPane.setDividerSize(0);
        }
        revalidate();
        repaint();
    }

    /** Keeps the divider location in prefs, and restores it from there now. */
    public void setPreferences(Preferences prefs) {
        this.preferences = prefs;
        int fallback = globalDefaultPreferences != null ? globalDefaultPreferences.getInt(DIVIDER_KEY, defaultDividerLocation) : defaultDividerLocation;
        int location = prefs == null ? fallback : prefs.getInt(DIVIDER_KEY, fallback);
        if (location >= 0) {
            lastDividerLocation = location;
            if (!collapsed && !oppositeCollapsed) {
                splitPane.setDividerLocation(location);
            }
        }
    }

    /** The divider location last used by any split pane of this class's users, as the default for new ones. */
    public void setGlobalDefaultPreferences(Class<?> c) {
        this.globalDefaultPreferences = Preferences.userNodeForPackage(c).node("CollapsableSplitPaneDefaults");
    }

    /**
     * Switches to the state kept under identifier (the default state the first time), collapsing or
     * expanding the side panel to match.
     */
    public void setStateIdentifier(String identifier, CollapseState defaultState) {
        this.stateIdentifier = identifier;
        CollapseState state = states.get(identifier);
        if (state == null) {
            state = defaultState;
            states.put(identifier, state);
        }
        setCollapsed(state == CollapseState.collapsed);
    }
}
