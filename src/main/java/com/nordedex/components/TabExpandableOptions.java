package com.nordedex.components;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.*;
import java.awt.*;
import java.util.prefs.Preferences;

/**
 * Sections shown as a row of tab buttons above the expanded sections. With one tab at a time, selecting
 * a tab shows its section only. The expanded tabs are saved under the preferences key and restored by
 * loadPreferences. Tab change listeners are told whenever the expanded sections change.
 */
public class TabExpandableOptions extends AbstractExpandableOptions {
    private final String preferencesKey;
    private final JPanel tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final JPanel content = new JPanel();
    private final SimpleListenerManager tabChangeListeners = new SimpleListenerManager();
    private boolean oneTabAtATime;
    private boolean collapsingEnabled = true;
    private boolean showNamesInTabs = true;
    private boolean showSectionHeadings = true;

    /**
     * @param preferencesKey   where the expanded tabs are saved
     * @param showNamesInTabs  whether the tab buttons show the section names (else icons only)
     * @param gap              vertical gap between expanded sections
     */
    public TabExpandableOptions(String preferencesKey, boolean showNamesInTabs, int gap) {
        this.preferencesKey = preferencesKey;
        this.showNamesInTabs = showNamesInTabs;
        tabBar.setOpaque(false);
        content.setOpaque(false);
        content.setLayout(new GridLayout(0, 1, 0, gap));
        add(tabBar, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    public void setOneTabAtATime(boolean oneTabAtATime) {
        this.oneTabAtATime = oneTabAtATime;
        sectionsChanged();
    }

    /** With collapsing disabled, clicking the expanded tab (the last one expanded) leaves it expanded. */
    public void setCollapsingEnabled(boolean collapsingEnabled) {
        this.collapsingEnabled = collapsingEnabled;
    }

    public void setShowNamesInTabs(boolean showNamesInTabs) {
        this.showNamesInTabs = showNamesInTabs;
        sectionsChanged();
    }

    public void setShowSectionHeadings(boolean showSectionHeadings) {
        this.showSectionHeadings = showSectionHeadings;
        sectionsChanged();
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    /**
     * Expands or collapses the section with the name; with one tab at a time, expanding collapses the
     * others. save writes the expanded tabs to the preferences.
     */
    public void setExpanded(String name, boolean expanded, boolean save) {
        Section section = findSection(name);
        if (section == null) {
            return;
        }
        if (!expanded && !collapsingEnabled && getSelectedTabs().size() <= 1 && section.expanded) {
            sectionsChanged();
            return;
        }
        if (expanded && oneTabAtATime) {
            for (Section other : sections) {
                other.expanded = false;
            }
        }
        section.expanded = expanded;
        if (save) {
            savePreferences();
        }
        sectionsChanged();
        tabChangeListeners.fire();
    }

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(TabExpandableOptions.class).node("TabExpandableOptions");
    }

    private void savePreferences() {
        getPreferences().put(preferencesKey, String.join("\n", getSelectedTabs()));
    }

    /** Expands the tabs saved last time (those that exist now). */
    public void loadPreferences() {
        String saved = getPreferences().get(preferencesKey, null);
        if (saved == null || saved.isEmpty()) {
            return;
        }
        boolean any = false;
        for (String name : saved.split("\n")) {
            if (findSection(name) != null) {
                if (!any && oneTabAtATime) {
                    for (Section other : sections) {
                        other.expanded = false;
                    }
                }
                findSection(name).expanded = true;
                any = true;
                if (oneTabAtATime) {
                    break;
                }
            }
        }
        if (any) {
            sectionsChanged();
            tabChangeListeners.fire();
        }
    }

    protected void sectionsChanged() {
        tabBar.removeAll();
        content.removeAll();
        for (final Section section : sections) {
            final JToggleButton tab = new JToggleButton(showNamesInTabs ? section.descriptor.getLabel() : null, section.descriptor.getIcon());
            tab.setToolTipText(section.descriptor.getLabel());
            tab.setSelected(section.expanded);
            tab.setEnabled(section.descriptor.isEnabled());
            tab.setFocusable(false);
            tab.addActionListener(e -> setExpanded(section.descriptor.getName(), tab.isSelected(), true));
            tabBar.add(tab);
            if (section.expanded) {
                if (showSectionHeadings) {
                    JPanel withHeading = new JPanel(new BorderLayout());
                    withHeading.setOpaque(false);
                    withHeading.add(new JLabel(section.descriptor.getLabel()), BorderLayout.NORTH);
                    withHeading.add(section.component, BorderLayout.CENTER);
                    content.add(withHeading);
                } else {
                    content.add(section.component);
                }
            }
        }
        revalidate();
        repaint();
    }

}
