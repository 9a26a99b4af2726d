package com.nordedex.components;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * A panel of named sections that can be expanded (shown) or collapsed; subclasses decide how the
 * sections and their headings are laid out. Sections are found by name.
 */
public abstract class AbstractExpandableOptions extends JPanel {

    /** Name, heading label and optional icon of a section, and whether it can be expanded. */
    public static class SectionDescriptor {
        private final String name;
        private final String label;
        private final Icon icon;
        private boolean enabled = true;

        public SectionDescriptor(String name, String label, Icon icon) {
            this.name = name;
            this.label = label;
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public Icon getIcon() {
            return icon;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    protected static final class Section {
        final SectionDescriptor descriptor;
        final Component component;
        boolean expanded;

        Section(SectionDescriptor descriptor, Component component, boolean expanded) {
            this.descriptor = descriptor;
            this.component = component;
            this.expanded = expanded;
        }
    }

    protected final List<Section> sections = new ArrayList<Section>();

    protected AbstractExpandableOptions() {
        super(new BorderLayout());
        setOpaque(false);
    }

    /** Adds a section at index (-1 or out of range: at the end). */
    public void addSection(SectionDescriptor descriptor, Component component, boolean expanded, int index) {
        Section section = new Section(descriptor, component, expanded);
        if (index < 0 || index > sections.size()) {
            sections.add(section);
        } else {
            sections.add(index, section);
        }
        sectionsChanged();
    }

    public void removeAllSections() {
        sections.clear();
        sectionsChanged();
    }

    public int getNumberOfSections() {
        return sections.size();
    }

    public Component getSection(int index) {
        return sections.get(index).component;
    }

    /** The component of the section with the name, or null. */
    public Component getSectionComponent(String name) {
        Section section = findSection(name);
        return section == null ? null : section.component;
    }

    protected Section findSection(String name) {
        for (Section section : sections) {
            if (section.descriptor.getName().equals(name)) {
                return section;
            }
        }
        return null;
    }

    /** Names of the expanded sections, in order. */
    public List<String> getSelectedTabs() {
        List<String> names = new ArrayList<String>();
        for (Section section : sections) {
            if (section.expanded) {
                names.add(section.descriptor.getName());
            }
        }
        return names;
    }

    /** Called after sections were added or removed: lay them out again. */
    protected abstract void sectionsChanged();
}
