/*
 * Collects named, typed values that code asks the user for, keeps their display order, builds a
 * Swing panel for them and saves them as XML. Each addX method registers an Option in a name-keyed
 * map and appends it either to the layout list or to the horizontal group opened by
 * beginAlignHorizontally, so groups must be opened before their members are added and closed
 * afterwards. Change events travel upward: an Option fires its own listeners, addCustomOption
 * forwards them to these Options, and addChildOptions forwards a child's events to its parent.
 * valuesToXML and valuesFromXML carry only values, while toXML, fromXML and the Element
 * constructor carry the structure too. getPanel walks the layout list into a GridBagLayout and,
 * when a page chooser exists, shows only the chosen child's panel.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.*;
import java.io.File;
import java.util.*;
import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A set of named, typed values that an operation, importer or exporter asks the user for. Each
 * {@link Option} holds a value and its default and builds a Swing component on demand; values
 * are saved to and restored from XML with {@link #valuesToXML(String)} and {@link #valuesFromXML(Element)}.
 * Child options are kept under a name; option names inside children are reached with "child.name".
 */
public class Options implements XMLSerializable {
    /**
     * Element and attribute names shared by valuesToXML, valuesFromXML, toXML and fromXML; XML
     * already written with these names is read back only while they stay the same.
     */
    private static final String OPTION_ELEMENT = "option";
    private static final String CHILD_ELEMENT = "childOptions";
    private static final String MULTIPLE_VALUE_ELEMENT = "value";
    private static final String NAME_ATTRIBUTE = "name";

    /**
     * Read by RadioOption when it builds its panel: VERTICAL_ALIGN gives one column of buttons,
     * HORIZONTAL_ALIGN one row.
     */
    public enum Alignment { HORIZONTAL_ALIGN, VERTICAL_ALIGN }

    public enum PageChooserType { COMBO_BOX, BUTTONS, RADIO_BUTTONS }

    /**
     * Never null after construction, because the constructor falls back to the runtime class;
     * toXML writes its name as the sourceClass attribute.
     */
    private final Class sourceClass;
    /**
     * May be null; toXML writes it only when set, and the Element constructor reads it back.
     */
    private final String sourceVersion;
    /**
     * Insertion order is kept, and getOptions, valuesToXML, verifyOptionsAreValid and
     * restoreDefaults all follow it; keys are unique because addCustomOption rejects a name that
     * is already present.
     */
    private final LinkedHashMap<String, Option> options = new LinkedHashMap<String, Option>();
    /**
     * Keyed by the name given to addChildOptions; the same key is used in childLabels, in the
     * ChildReference placed in layout and as the choice name in a page chooser.
     */
    private final LinkedHashMap<String, Options> childOptions = new LinkedHashMap<String, Options>();
    /**
     * A label may be null; toXML then writes no childLabel attribute, and the page chooser shows
     * the key in its place.
     */
    private final Map<String, String> childLabels = new HashMap<String, String>();
    /**
     * Display order for toXML and getPanel, holding Option, HorizontalGroup, JComponent and
     * ChildReference items. An option added inside a group sits only in that group's members, not
     * here.
     */
    private final List<Object> layout = new ArrayList<Object>();
    private final List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();
    /**
     * Non-null between beginAlignHorizontally and endAlignHorizontally; while set, addCustomOption
     * puts new options into this group instead of into layout.
     */
    private HorizontalGroup currentGroup;
    /**
     * The chooser from the latest addChildOptionsPageChooser call; verifyOptionsAreValid checks
     * only the chosen child and getPanel shows only the chosen child's panel.
     */
    private Option childOptionsPageChooser;
    /**
     * Listener that the latest getPanel call put on the chooser; the next call removes it before
     * adding its own, so the chooser holds one such listener at a time.
     */
    private SimpleListener pageChooserListener;
    /**
     * Set by the parent's addChildOptions; null for top-level options.
     */
    private Options parentOptions;
    private String name;
    private String description;
    /**
     * Only grows; nextLabelName appends it to "label_" to make generated names.
     */
    private int labelCounter = 0;
    private Icons icons;
    /**
     * Read by getPanel when it builds a panel, so a panel built earlier keeps its spacing.
     */
    private boolean verticallyCompact;

    /**
     * Options identified by their own class.
     */
    public Options() {
        // With both arguments null the three-argument constructor stores getClass(), so a subclass
        // made this way records its own class.
        this(null, null);
    }

    public Options(Class sourceClass) {
        this(sourceClass, null);
    }

    public Options(Class sourceClass, String sourceVersion) {
        // A null class falls back to the runtime class of this instance.
        this.sourceClass = sourceClass == null ? getClass() : sourceClass;
        this.sourceVersion = sourceVersion;
    }

    /**
     * Rebuilds options (structure and values) written by {@link #toXML()}.
     */
    public Options(Element element) throws XMLSerializationException {
        // classNamed yields null for a missing or unloadable class, and the constructor then
        // records the runtime class. No options exist yet at this point, so fromXML builds the
        // structure from the element rather than only setting values.
        this(classNamed(element.getAttributeValue("sourceClass")), element.getAttributeValue("sourceVersion"));
        fromXML(element);
    }

    private static Class classNamed(String className) {
        // A missing sourceClass attribute also ends in the runtime-class fallback.
        if (className == null) {
            return null;
        }
        // Class.forName loads and initializes the class; LinkageError is caught as well so that a
        // class whose loading or static initialization fails is treated like a missing one.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public Class getSourceClass() {
        return sourceClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Options getParentOptions() {
        return parentOptions;
    }

    /**
     * @return the icons shown for these options (for example on a page chooser button), or null
     */
    public Icons getIcons() {
        return icons;
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    // ---- adding options ----

    public <T extends Option> T addCustomOption(T option) {
        // Names must be unique within one Options, and getOption, setValue and the XML readers
        // find options by it. Names from nextLabelName skip taken names and so never trip this
        // check.
        if (options.containsKey(option.getName())) {
            throw new IllegalArgumentException("An option named \"" + option.getName() + "\" already exists");
        }
        // The field is package-private on Option, so only code in this class sets it.
        option.parentOptions = this;
        options.put(option.getName(), option);
        // Inside an open group the option goes into the group's member list; the group itself was
        // put into layout once, by beginAlignHorizontally.
        if (currentGroup != null) {
            currentGroup.members.add(option);
        } else {
            layout.add(option);
        }
        // Forwards every change of the option (value, visibility, enabled state or a row edit) to
        // these Options' listeners; a parent that added these Options as a child forwards it one
        // level further.
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireChangeListeners();
            }
        });
        return option;
    }

    public StringOption addStringOption(String name, String label, String defaultValue) {
        return addCustomOption(new StringOption(name, label, defaultValue));
    }

    public StringOption addStringOption(String name, String label, String defaultValue, String description) {
        StringOption option = addStringOption(name, label, defaultValue);
        option.setDescription(description);
        return option;
    }

    public MultipleLineStringOption addMultipleLineStringOption(String name, String label, String defaultValue, int numberOfLines, boolean wrapText) {
        return addCustomOption(new MultipleLineStringOption(name, label, defaultValue, numberOfLines, wrapText));
    }

    public IntegerOption addIntegerOption(String name, String label, Integer defaultValue) {
        // The full int range means checkValue never clamps a value of this option.
        return addIntegerOption(name, label, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerOption addIntegerOption(String name, String label, Integer defaultValue, int minimum, int maximum) {
        return addCustomOption(new IntegerOption(name, label, defaultValue, minimum, maximum));
    }

    public DoubleOption addDoubleOption(String name, String label, Double defaultValue) {
        // -Double.MAX_VALUE is the most negative finite double, whereas Double.MIN_VALUE is the
        // smallest positive one, so this range covers every finite value.
        return addDoubleOption(name, label, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public DoubleOption addDoubleOption(String name, String label, Double defaultValue, double minimum, double maximum) {
        return addCustomOption(new DoubleOption(name, label, defaultValue, minimum, maximum));
    }

    public BooleanOption addBooleanOption(String name, String label, Boolean defaultValue) {
        return addCustomOption(new BooleanOption(name, label, defaultValue));
    }

    public <T extends OptionValue> ComboBoxOption<T> addComboBoxOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
        return addCustomOption(new ComboBoxOption<T>(name, label, possibleValues, defaultValue));
    }

    public <T extends OptionValue> ComboBoxOption<T> addComboBoxOption(String name, String label, T[] possibleValues, T defaultValue) {
        // Arrays.asList wraps the array without copying it, and the ChoiceOption constructor then
        // copies its elements into its own list.
        return addComboBoxOption(name, label, Arrays.asList(possibleValues), defaultValue);
    }

    public <T extends OptionValue> RadioOption<T> addRadioOption(String name, String label, List<? extends T> possibleValues, T defaultValue, Alignment alignment) {
        return addCustomOption(new RadioOption<T>(name, label, possibleValues, defaultValue, alignment));
    }

    public <T extends OptionValue> RadioOption<T> addRadioOption(String name, String label, T[] possibleValues, T defaultValue, Alignment alignment) {
        return addRadioOption(name, label, Arrays.asList(possibleValues), defaultValue, alignment);
    }

    public LabelOption addLabel(String label) {
        // The label gets a generated name, so several labels never clash, and LabelOption stores
        // the text as both default and value.
        return addCustomOption(new LabelOption(nextLabelName(), label));
    }

    public LabelOption addLabel(String label, boolean fillHorizontalSpace, boolean spanningComponent) {
        LabelOption option = addLabel(label);
        option.setFillHorizontalSpace(fillHorizontalSpace);
        option.setSpanningComponent(spanningComponent);
        return option;
    }

    public LabelOption addLabelWithIcon(String label, Icons icons) {
        LabelOption option = addLabel(label);
        // Only the 16-pixel icon is taken; null icons leave the label without one. The icon is
        // read when the label's component is made, so it must be set before getPanel is called.
        option.icon = icons == null ? null : icons.getIcon16();
        return option;
    }

    /**
     * Adds a component that shows something but holds no value.
     */
    public void addCustomComponent(JComponent component) {
        // Closes any open group first, so options added after this component are not placed into a
        // group that comes before it. The component is only in layout: it is not in the option map
        // and toXML writes nothing for it.
        endAlignHorizontally();
        layout.add(component);
    }

    /**
     * Names are tried in counter order until one is free. For example, with the counter at 0 and
     * an option already named "label_0", "label_0" is skipped and "label_1" is returned, leaving
     * the counter at 2.
     */
    private String nextLabelName() {
        String labelName;
        do {
            labelName = "label_" + (labelCounter++);
        } while (options.containsKey(labelName));
        return labelName;
    }

    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue) {
        return addCustomOption(new FileSelectionOption(name, label, defaultValue));
    }

    /**
     * A file option for a program to run: only files can be chosen, and the value must be an existing file.
     */
    public FileSelectionOption addExecutableFileSelectionOption(String name, String label, String defaultValue) {
        FileSelectionOption option = addFileSelectionOption(name, label, defaultValue);
        // FILES_ONLY limits the browse dialog to files, and mustExist makes verifyInputIsValid
        // reject a value that is not an existing regular file.
        option.setSelectionType(JFileChooser.FILES_ONLY);
        option.mustExist = true;
        return option;
    }

    public ButtonOption addButtonOption(String name, String label, String buttonText) {
        return addCustomOption(new ButtonOption(name, label, buttonText));
    }

    public ButtonOption addHelpButton(final String title, final String helpText) {
        // The empty label makes addOptionRow give the button both grid columns. Its text "Help" is
        // the option's value, and ButtonOption ignores strings when parsing, so saved values
        // cannot change it.
        ButtonOption button = addButtonOption(nextLabelName(), "", "Help");
        button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The clicked button becomes the dialog's parent when the event source is a
                // Component; otherwise null is passed.
                Dialogs.showMessageDialog(helpText, title,
                        e.getSource() instanceof Component ? (Component) e.getSource() : null, Dialogs.DialogIcon.INFORMATION);
            }
        });
        return button;
    }

    public MultipleOptions addMultipleOptions(String name, Options template, boolean allowEmpty) {
        return addCustomOption(new MultipleOptions(name, template, allowEmpty));
    }

    public void addChildOptions(String name, String label, String description, Options child) {
        addChildOptions(name, label, description, child, false);
    }

    public void addChildOptions(String name, String label, String description, Options child, boolean collapsible) {
        // The key given here overwrites the child's own name, and its description is replaced only
        // when a non-null one is given.
        child.parentOptions = this;
        child.name = name;
        if (description != null) {
            child.description = description;
        }
        childOptions.put(name, child);
        childLabels.put(name, label);
        // The ChildReference marks where getPanel and toXML place the child. This method does not
        // call endAlignHorizontally, so a group that is open stays open for options added after
        // it.
        layout.add(new ChildReference(name));
        // Lets an edit inside the child reach this Options' listeners, and so reach any dialog
        // watching the top level.
        child.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireChangeListeners();
            }
        });
    }

    /**
     * Adds a chooser whose values are the child option names: only the chosen child is shown.
     * Keys in disabledValues are offered but greyed out.
     */
    public ComboBoxOption<OptionValue> addChildOptionsPageChooser(String name, String label, Collection<String> disabledValues, PageChooserType type, boolean sortValues) {
        // Choices are taken from the children present now; a child added after this call is not
        // offered.
        List<OptionValue> values = new ArrayList<OptionValue>();
        for (Map.Entry<String, Options> entry : childOptions.entrySet()) {
            String childLabel = childLabels.get(entry.getKey());
            // The choice name is the child key, so the chooser's string value matches a
            // childOptions key; the shown label falls back to the key when the child label is null
            // or empty.
            values.add(new OptionValue(entry.getKey(), childLabel == null || childLabel.isEmpty() ? entry.getKey() : childLabel,
                    entry.getValue().getDescription()));
        }
        // Sorts by label ignoring case, for example "beta", "Alpha" becomes "Alpha", "beta".
        if (sortValues) {
            Collections.sort(values, new Comparator<OptionValue>() {
                public int compare(OptionValue o1, OptionValue o2) {
                    return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                }
            });
        }
        // With no children a single "none" choice is added so that the combo box still has a
        // default.
        if (values.isEmpty()) {
            values.add(new OptionValue("none", "None"));
        }
        // The default is the first choice whose name is not in disabledValues. With choices A, B,
        // C and A disabled, B becomes the default; when every choice is disabled the first one
        // remains the default.
        OptionValue defaultValue = values.get(0);
        for (OptionValue value : values) {
            if (disabledValues == null || !disabledValues.contains(value.getName())) {
                defaultValue = value;
                break;
            }
        }
        // The chooser is an ordinary combo box option under the given name, so its choice is saved
        // by valuesToXML and written by toXML like any other option.
        ComboBoxOption<OptionValue> chooser = addComboBoxOption(name, label, values, defaultValue);
        // Names are copied into the chooser's own set, which its renderer and action listener
        // check to grey out and refuse those choices.
        if (disabledValues != null) {
            chooser.disabledValues.addAll(disabledValues);
        }
        // Only one chooser is remembered; calling this again replaces the reference used by
        // verifyOptionsAreValid and getPanel.
        childOptionsPageChooser = chooser;
        return chooser;
    }

    public Option getChildOptionsPageChooser() {
        return childOptionsPageChooser;
    }

    public void beginAlignHorizontally(String label, boolean fillHorizontalSpace) {
        // Closes any open group, then puts the new, still empty group into layout at once, so its
        // place in the layout is fixed here regardless of when its members are added.
        endAlignHorizontally();
        currentGroup = new HorizontalGroup(label, fillHorizontalSpace);
        layout.add(currentGroup);
    }

    public void endAlignHorizontally() {
        // Only clears the pointer; the group already in layout keeps its members.
        currentGroup = null;
    }

    // ---- reading and writing values ----

    public List<Option> getOptions() {
        // A new list of the top-level options in insertion order, group members included; options
        // inside child options are not in it.
        return new ArrayList<Option>(options.values());
    }

    /**
     * @param name an option name, or a path "child.name" into child options
     * @return the option, or null when there is none
     */
    public Option getOption(String name) {
        return getOption(name, false);
    }

    /**
     * Also follows "multiple.index.name" into the rows of a MultipleOptions; with addRows, rows up to the index are added.
     */
    private Option getOption(String name, boolean addRows) {
        // An exact name is tried first, so a directly registered name that contains a dot wins
        // over any path reading of it.
        Option option = options.get(name);
        if (option != null) {
            return option;
        }
        // Each dot is tried as a split point from left to right. For "a.b.c" the code first tries
        // child "a" with "b.c" and a MultipleOptions "a" with row "b", then child "a.b" with "c".
        int dot = name.indexOf('.');
        while (dot > 0) {
            Options child = childOptions.get(name.substring(0, dot));
            if (child != null) {
                Option found = child.getOption(name.substring(dot + 1), addRows);
                if (found != null) {
                    return found;
                }
            }
            // Path "rows.2.length" reads as row 2 of the MultipleOptions named "rows" and option
            // "length" inside that row.
            Option multiple = options.get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            int indexEnd = rest.indexOf('.');
            // The one-to-nine digit limit keeps Integer.parseInt below Integer.MAX_VALUE, so the
            // parse cannot overflow.
            if (multiple instanceof MultipleOptions && indexEnd > 0 && rest.substring(0, indexEnd).matches("\\d{1,9}")) {
                MultipleOptions rows = (MultipleOptions) multiple;
                int index = Integer.parseInt(rest.substring(0, indexEnd));
                // With addRows and one existing row, index 2 adds rows 1 and 2, each from the
                // template's first values; every added row fires a change.
                while (addRows && rows.getValue().size() <= index) {
                    rows.addValue(true);
                }
                // Without addRows an index past the last row falls through to the next split
                // point.
                if (index < rows.getValue().size()) {
                    return rows.getValue().get(index).getOption(rest.substring(indexEnd + 1), addRows);
                }
            }
            dot = name.indexOf('.', dot + 1);
        }
        return null;
    }

    public Object getValue(String name) {
        Option option = getOption(name);
        // Returns null both for a missing name and for an option whose value is null; callers
        // cannot tell these apart from the result.
        return option == null ? null : option.getValue();
    }

    public String getValueAsString(String name) {
        Option option = getOption(name);
        return option == null ? null : option.getValueAsString();
    }

    /**
     * Sets an option's value; a String is parsed by the option when the option does not hold strings.
     * A name that no option has is ignored: the command line hands its own arguments (such as serviceId=) here too.
     */
    @SuppressWarnings("unchecked")
    public void setValue(String name, Object value) {
        // addRows is true, so setting "rows.3.x" first grows the MultipleOptions to four rows.
        Option option = getOption(name, true);
        if (option == null) {
            return;
        }
        // A String given for an option that does not currently hold a String is parsed by the
        // option, for example "12" for an integer option becomes 12. An option whose value is null
        // also takes this path.
        if (value instanceof String && !(option.getValue() instanceof String)) {
            option.setValueFromString((String) value);
        } else {
            option.setValue(value);
        }
    }

    /**
     * Unlike setValue, an unknown name here throws instead of being ignored, and the value is
     * always parsed from the string.
     */
    public void setStringValue(String name, String value) {
        Option option = getOption(name, true);
        if (option == null) {
            throw new IllegalArgumentException("There is no option named \"" + name + "\"");
        }
        option.setValueFromString(value);
    }

    public Map<String, Options> getChildOptions() {
        // A read-only live view: children added later show up in it.
        return Collections.unmodifiableMap(childOptions);
    }

    public List<MultipleOptions> getMultipleOptions() {
        // Only top-level rows options are returned; those inside child options are not searched.
        List<MultipleOptions> result = new ArrayList<MultipleOptions>();
        for (Option option : options.values()) {
            if (option instanceof MultipleOptions) {
                result.add((MultipleOptions) option);
            }
        }
        return result;
    }

    public boolean isEmpty() {
        // An Options holding only custom components counts as empty, because those are kept in
        // layout alone.
        return options.isEmpty() && childOptions.isEmpty();
    }

    public void restoreDefaults() {
        // Own options come first, then each child recursively; every value that actually changes
        // fires listeners.
        for (Option option : options.values()) {
            option.restoreDefault();
        }
        for (Options child : childOptions.values()) {
            child.restoreDefaults();
        }
    }

    /**
     * @return whether the options can be accepted as they are (a dialog disables OK while not)
     */
    public boolean areValuesGoodEnoughToContinue() {
        return true;
    }

    /**
     * Lays the options out with less space between rows.
     */
    public void setVerticallyCompact(boolean verticallyCompact) {
        this.verticallyCompact = verticallyCompact;
    }

    /**
     * @return null when every value is acceptable, otherwise a message for the user
     */
    public String verifyOptionsAreValid() {
        // Only enabled and visible options are checked, in insertion order, and the first message
        // found is returned without checking the rest.
        for (Option option : options.values()) {
            if (option.isEnabled() && option.isVisible()) {
                String message = option.verifyInputIsValid();
                if (message != null) {
                    return message;
                }
            }
        }
        // With a page chooser, only the child whose key equals the chosen name is checked, since
        // the other pages are hidden; without one, every child is checked.
        for (Map.Entry<String, Options> entry : childOptions.entrySet()) {
            if (childOptionsPageChooser != null && !entry.getKey().equals(childOptionsPageChooser.getValueAsString())) {
                continue;
            }
            String message = entry.getValue().verifyOptionsAreValid();
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    protected void fireChangeListeners() {
        // Iterates over a copy so that a listener may add or remove listeners while being
        // notified.
        for (SimpleListener listener : new ArrayList<SimpleListener>(changeListeners)) {
            listener.objectChanged();
        }
    }

    /**
     * Writes the current values (not the structure) under an element of the given name.
     */
    public Element valuesToXML(String elementName) {
        Element root = new Element(elementName);
        for (Option option : options.values()) {
            // Labels and buttons are skipped because their values are fixed text that parsing
            // would not change anyway.
            if (option instanceof LabelOption || option instanceof ButtonOption) {
                continue;
            }
            // Each option becomes an option element named after it, holding whatever its
            // valueToXML writes: plain text for most types, row elements for MultipleOptions.
            Element element = new Element(OPTION_ELEMENT).setAttribute(NAME_ATTRIBUTE, option.getName());
            option.valueToXML(element);
            root.addContent(element);
        }
        for (Map.Entry<String, Options> entry : childOptions.entrySet()) {
            // Children are written recursively as childOptions elements carrying their key in the
            // name attribute, which valuesFromXML matches against childOptions.
            Element element = entry.getValue().valuesToXML(CHILD_ELEMENT);
            element.setAttribute(NAME_ATTRIBUTE, entry.getKey());
            root.addContent(element);
        }
        return root;
    }

    /**
     * Restores values written by {@link #valuesToXML(String)}. Values of options that no longer exist are ignored,
     * options without a saved value keep theirs.
     */
    public void valuesFromXML(Element element) {
        // A null element leaves every value as it is.
        if (element == null) {
            return;
        }
        for (Object o : element.getChildren(OPTION_ELEMENT)) {
            Element optionElement = (Element) o;
            // Only direct option names are matched here, not dotted paths; an unknown name is
            // skipped.
            Option option = options.get(optionElement.getAttributeValue(NAME_ATTRIBUTE));
            if (option != null) {
                option.valueFromXML(optionElement);
            }
        }
        for (Object o : element.getChildren(CHILD_ELEMENT)) {
            Element childElement = (Element) o;
            // Children are matched by key, and a saved child with no matching key is skipped.
            Options child = childOptions.get(childElement.getAttributeValue(NAME_ATTRIBUTE));
            if (child != null) {
                child.valuesFromXML(childElement);
            }
        }
    }

    /**
     * Writes the options themselves (types, labels, limits, choices, layout groups, child options) with their values,
     * so that {@link #Options(Element)} can rebuild them. Custom components and listeners are not written.
     */
    public Element toXML() {
        // The root holds the identifying attributes, then one element per layout item in display
        // order, so fromXML can rebuild the same order.
        Element root = new Element("options");
        if (sourceClass != null) {
            root.setAttribute("sourceClass", sourceClass.getName());
        }
        if (sourceVersion != null) {
            root.setAttribute("sourceVersion", sourceVersion);
        }
        if (name != null) {
            root.setAttribute("name", name);
        }
        if (description != null) {
            root.setAttribute("description", description);
        }
        // Walks layout rather than the option map, so group members are written nested inside
        // their group element. Custom JComponents have no branch here and are left out.
        for (Object item : layout) {
            if (item instanceof Option) {
                root.addContent(optionToXML((Option) item));
            } else if (item instanceof HorizontalGroup) {
                HorizontalGroup group = (HorizontalGroup) item;
                Element groupElement = new Element("group").setAttribute("fill", Boolean.toString(group.fill));
                if (group.label != null) {
                    groupElement.setAttribute("label", group.label);
                }
                for (Option member : group.members) {
                    groupElement.addContent(optionToXML(member));
                }
                root.addContent(groupElement);
            } else if (item instanceof ChildReference) {
                String key = ((ChildReference) item).name;
                // The child writes its own full structure, renamed to childOptions and tagged with
                // its key, which fromXML needs to rebuild it.
                Element childElement = childOptions.get(key).toXML().setName(CHILD_ELEMENT);
                childElement.setAttribute("key", key);
                String label = childLabels.get(key);
                if (label != null) {
                    childElement.setAttribute("childLabel", label);
                }
                root.addContent(childElement);
            }
        }
        return root;
    }

    /**
     * Rebuilds the options written by {@link #toXML()} when these options have none yet; otherwise sets the values
     * of the options they have from it.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        // Decided once per call: only an Options with no options and no children is built from the
        // element; otherwise the element only supplies values for options that already exist.
        boolean build = options.isEmpty() && childOptions.isEmpty();
        if (build) {
            // Name and description are taken only when building, so values loaded into existing
            // options never rename them.
            if (element.getAttributeValue("name") != null) {
                name = element.getAttributeValue("name");
            }
            if (element.getAttributeValue("description") != null) {
                description = element.getAttributeValue("description");
            }
        }
        // Children are read in document order, which fixes the display order of rebuilt options.
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            if (child.getName().equals(OPTION_ELEMENT)) {
                readOption(child, build);
            } else if (child.getName().equals("group")) {
                // The group is recreated only when building, and endAlignHorizontally runs in both
                // cases so no group stays open after its element.
                if (build) {
                    beginAlignHorizontally(child.getAttributeValue("label"), Boolean.parseBoolean(child.getAttributeValue("fill")));
                }
                for (Object member : child.getChildren(OPTION_ELEMENT)) {
                    readOption((Element) member, build);
                }
                endAlignHorizontally();
            } else if (child.getName().equals(CHILD_ELEMENT) && child.getAttributeValue("key") != null) {
                String key = child.getAttributeValue("key");
                Options existing = childOptions.get(key);
                if (existing != null) {
                    // An existing child recurses into its own fromXML and decides for itself
                    // whether to build or only set values.
                    existing.fromXML(child);
                } else if (build) {
                    // The nested element rebuilds a new Options, which is then attached under the
                    // saved key and label.
                    addChildOptions(key, child.getAttributeValue("childLabel"), child.getAttributeValue("description"), new Options(child));
                }
            }
        }
    }

    private void readOption(Element element, boolean build) throws XMLSerializationException {
        // When not building, a saved option that no longer exists is ignored.
        Option option = options.get(element.getAttributeValue(NAME_ATTRIBUTE));
        if (option == null) {
            if (!build) {
                return;
            }
            // Added through addCustomOption, so a member read inside a group element joins the
            // group opened just before.
            option = addCustomOption(optionFromXML(element));
        }
        // Only the value element is applied here; the defaultValue element was already used when
        // the option was built.
        Element value = element.getChild("value");
        if (value != null) {
            option.valueFromXML(value);
        }
    }

    /**
     * Parallel to TYPE_CLASSES: the name at index i stands for the class at index i, so both
     * arrays must stay the same length and order.
     */
    private static final String[] TYPE_NAMES = {"string", "multipleLineString", "integer", "double", "boolean", "comboBox", "radio",
            "label", "fileSelection", "button", "multipleOptions"};
    private static final Class[] TYPE_CLASSES = {StringOption.class, MultipleLineStringOption.class, IntegerOption.class, DoubleOption.class,
            BooleanOption.class, ComboBoxOption.class, RadioOption.class, LabelOption.class, FileSelectionOption.class, ButtonOption.class,
            MultipleOptions.class};

    @SuppressWarnings("unchecked")
    private static Element optionToXML(Option option) {
        String type = option.getClass().getName();
        for (int i = 0; i < TYPE_CLASSES.length; i++) {
            // The exact class is compared, so a subclass of a listed type keeps its full class
            // name and is later rebuilt by customOptionFromXML.
            if (TYPE_CLASSES[i] == option.getClass()) {
                type = TYPE_NAMES[i];
            }
        }
        // The type attribute tells optionFromXML which constructor to use.
        Element element = new Element(OPTION_ELEMENT).setAttribute("type", type).setAttribute(NAME_ATTRIBUTE, option.getName());
        if (option.getLabel() != null) {
            element.setAttribute("label", option.getLabel());
        }
        if (option.getDescription() != null) {
            element.setAttribute("description", option.getDescription());
        }
        if (option.getUnits() != null) {
            element.setAttribute("units", option.getUnits());
        }
        // Flags are written as "true" or "false"; optionFromXML treats visible and enabled as true
        // unless "false", and the other three as false unless "true".
        element.setAttribute("visible", Boolean.toString(option.isVisible()));
        element.setAttribute("enabled", Boolean.toString(option.isEnabled()));
        element.setAttribute("advanced", Boolean.toString(option.isAdvanced()));
        element.setAttribute("fill", Boolean.toString(option.isFillHorizontalSpace()));
        element.setAttribute("spanning", Boolean.toString(option.isSpanningComponent()));
        // Type-specific settings follow; each is read back only by the matching branch of
        // optionFromXML.
        if (option instanceof IntegerOption) {
            element.setAttribute("min", Integer.toString(((IntegerOption) option).getMinimum()));
            element.setAttribute("max", Integer.toString(((IntegerOption) option).getMaximum()));
        } else if (option instanceof DoubleOption) {
            element.setAttribute("min", Double.toString(((DoubleOption) option).getMinimum()));
            element.setAttribute("max", Double.toString(((DoubleOption) option).getMaximum()));
        } else if (option instanceof MultipleLineStringOption) {
            MultipleLineStringOption m = (MultipleLineStringOption) option;
            element.setAttribute("lines", Integer.toString(m.numberOfLines)).setAttribute("wrap", Boolean.toString(m.wrapText))
                    .setAttribute("fixedWidthFont", Boolean.toString(m.fixedWidthFont));
        } else if (option instanceof FileSelectionOption) {
            element.setAttribute("selectionType", Integer.toString(((FileSelectionOption) option).getSelectionType()))
                    .setAttribute("mustExist", Boolean.toString(((FileSelectionOption) option).mustExist));
        } else if (option instanceof RadioOption) {
            element.setAttribute("alignment", ((RadioOption) option).alignment.name());
        } else if (option instanceof MultipleOptions) {
            element.setAttribute("allowEmpty", Boolean.toString(((MultipleOptions) option).allowEmpty));
            // The template's full structure is nested under a template element, so rows can be
            // rebuilt from XML alone.
            element.addContent(new Element("template").addContent(((MultipleOptions) option).getTemplate().toXML()));
        }
        // Each choice carries its runtime class name so optionValueFromXML can rebuild OptionValue
        // subclasses.
        if (option instanceof ChoiceOption) {
            for (Object possibleValue : ((ChoiceOption) option).getPossibleOptionValues()) {
                element.addContent(new Element("possibleValue").setAttribute("class", possibleValue.getClass().getName())
                        .addContent(((OptionValue) possibleValue).toXML()));
            }
        }
        // For a choice option the default is written as its name; MultipleOptions get none here
        // because their default is a list of rows.
        if (!(option instanceof MultipleOptions)) {
            element.addContent(new Element("defaultValue").setText(option.getValueAsString(option.getDefaultValue())));
        }
        // Written for every option, labels and buttons included; readOption applies it after the
        // option is built or found.
        Element value = new Element("value");
        option.valueToXML(value);
        element.addContent(value);
        return element;
    }

    @SuppressWarnings("unchecked")
    private static Option optionFromXML(Element element) throws XMLSerializationException {
        // A missing label is read as an empty string, and the defaultValue text may be null.
        String type = element.getAttributeValue("type");
        String optionName = element.getAttributeValue(NAME_ATTRIBUTE);
        String label = element.getAttributeValue("label", "");
        String defaultText = element.getChildText("defaultValue");
        Option option;
        try {
            if ("string".equals(type)) {
                option = new StringOption(optionName, label, defaultText);
            } else if ("multipleLineString".equals(type)) {
                // A missing lines attribute gives 5 lines and a missing wrap attribute gives no
                // wrapping.
                MultipleLineStringOption m = new MultipleLineStringOption(optionName, label, defaultText,
                        Integer.parseInt(element.getAttributeValue("lines", "5")), Boolean.parseBoolean(element.getAttributeValue("wrap")));
                // Fixed-width font stays on unless the attribute says "false", which matches the
                // option's own default.
                m.setFixedWidthFont(!"false".equals(element.getAttributeValue("fixedWidthFont")));
                option = m;
            } else if ("integer".equals(type)) {
                // A missing or non-numeric default, min or max makes a parse throw
                // NumberFormatException, which the catch below turns into an
                // XMLSerializationException naming the option.
                option = new IntegerOption(optionName, label, Integer.valueOf(defaultText),
                        Integer.parseInt(element.getAttributeValue("min")), Integer.parseInt(element.getAttributeValue("max")));
            } else if ("double".equals(type)) {
                option = new DoubleOption(optionName, label, Double.valueOf(defaultText),
                        Double.parseDouble(element.getAttributeValue("min")), Double.parseDouble(element.getAttributeValue("max")));
            } else if ("boolean".equals(type)) {
                // Boolean.valueOf gives false for null or any text other than "true" in any case.
                option = new BooleanOption(optionName, label, Boolean.valueOf(defaultText));
            } else if ("comboBox".equals(type) || "radio".equals(type)) {
                List<OptionValue> values = new ArrayList<OptionValue>();
                for (Object o : element.getChildren("possibleValue")) {
                    values.add(optionValueFromXML((Element) o));
                }
                // The default is the choice whose name equals the saved default text; with no
                // match it is the first choice, and null when there are no choices.
                OptionValue defaultValue = values.isEmpty() ? null : values.get(0);
                for (OptionValue value : values) {
                    if (value.getName().equals(defaultText)) {
                        defaultValue = value;
                    }
                }
                option = "comboBox".equals(type) ? new ComboBoxOption<OptionValue>(optionName, label, values, defaultValue)
                        : new RadioOption<OptionValue>(optionName, label, values, defaultValue, Alignment.valueOf(element.getAttributeValue("alignment", Alignment.VERTICAL_ALIGN.name())));
            } else if ("label".equals(type)) {
                option = new LabelOption(optionName, label);
            } else if ("fileSelection".equals(type)) {
                FileSelectionOption f = new FileSelectionOption(optionName, label, defaultText);
                // A missing selection type becomes 0, the value of JFileChooser.FILES_ONLY.
                f.setSelectionType(Integer.parseInt(element.getAttributeValue("selectionType", "0")));
                f.mustExist = Boolean.parseBoolean(element.getAttributeValue("mustExist"));
                option = f;
            } else if ("button".equals(type)) {
                // The button's text was saved as its default value.
                option = new ButtonOption(optionName, label, defaultText);
            } else if ("multipleOptions".equals(type)) {
                Element template = element.getChild("template");
                // The template element holds one nested options element written by toXML; a
                // missing or empty template yields an empty Options.
                Options templateOptions = template == null || template.getChildren().isEmpty() ? new Options() : new Options((Element) template.getChildren().get(0));
                option = new MultipleOptions(optionName, templateOptions, Boolean.parseBoolean(element.getAttributeValue("allowEmpty")));
            } else {
                // Any other type string is taken as a class name.
                option = customOptionFromXML(type, optionName, label, defaultText);
            }
        } catch (RuntimeException e) {
            throw new XMLSerializationException("Can't read option " + optionName + ": " + e.getMessage(), e);
        }
        // The description is set only when saved, so one set by a constructor is otherwise kept.
        if (element.getAttributeValue("description") != null) {
            option.setDescription(element.getAttributeValue("description"));
        }
        // Units are set even when absent, which leaves them null.
        option.setUnits(element.getAttributeValue("units"));
        option.setVisible(!"false".equals(element.getAttributeValue("visible")));
        option.setEnabled(!"false".equals(element.getAttributeValue("enabled")));
        option.setAdvanced(Boolean.parseBoolean(element.getAttributeValue("advanced")));
        option.setFillHorizontalSpace(Boolean.parseBoolean(element.getAttributeValue("fill")));
        option.setSpanningComponent(Boolean.parseBoolean(element.getAttributeValue("spanning")));
        return option;
    }

    private static OptionValue optionValueFromXML(Element possibleValue) throws XMLSerializationException {
        // A possibleValue element without its optionValue child cannot be read at all.
        Element valueElement = possibleValue.getChild("optionValue");
        if (valueElement == null) {
            throw new XMLSerializationException("Choice without a value");
        }
        String className = possibleValue.getAttributeValue("class");
        // No class name, or the base class, means a plain OptionValue.
        if (className == null || className.equals(OptionValue.class.getName())) {
            return new OptionValue(valueElement);
        }
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> valueClass = Class.forName(className, false, Options.class.getClassLoader());
            // A class that is not an OptionValue is read as a plain choice.
            if (!OptionValue.class.isAssignableFrom(valueClass)) {
                return new OptionValue(valueElement);
            }
            // Needs a constructor taking an Element, which may be non-public because access is
            // forced on.
            java.lang.reflect.Constructor constructor = valueClass.getDeclaredConstructor(Element.class);
            constructor.setAccessible(true);
            return (OptionValue) constructor.newInstance(valueElement);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // a choice of a class that can't be rebuilt is kept as a plain choice
            return new OptionValue(valueElement);
        }
    }

    /**
     * An option of another class, made with its (name, label, default) or (name, label, true) or (name, label) constructor.
     */
    @SuppressWarnings("unchecked")
    private static Option customOptionFromXML(String className, String optionName, String label, String defaultText) throws XMLSerializationException {
        // Constructors are tried in the order described above, and only public ones, since
        // getConstructor finds no other.
        try {
            Class type = Class.forName(className, false, Options.class.getClassLoader());
            // A class that is not an Option is refused rather than instantiated.
            if (!Option.class.isAssignableFrom(type)) {
                throw new XMLSerializationException("Can't rebuild option " + optionName + " of type " + className);
            }
            Option option;
            try {
                // The three-string form takes the saved default text directly.
                option = (Option) type.getConstructor(String.class, String.class, String.class).newInstance(optionName, label, defaultText);
            } catch (NoSuchMethodException e) {
                try {
                    // The boolean form is called with true.
                    option = (Option) type.getConstructor(String.class, String.class, boolean.class).newInstance(optionName, label, true);
                } catch (NoSuchMethodException e2) {
                    // When the two-argument form is also missing, its NoSuchMethodException
                    // reaches the outer catch and becomes an XMLSerializationException.
                    option = (Option) type.getConstructor(String.class, String.class).newInstance(optionName, label);
                }
                // The boolean and two-argument forms get their default by parsing the saved text
                // with the option's own getValueFromString; only the default is set, and the value
                // comes later from the value element.
                if (defaultText != null) {
                    option.setDefaultValue(option.getValueFromString(defaultText));
                }
            }
            return option;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new XMLSerializationException("Can't rebuild option " + optionName + " of type " + className, e);
        }
    }

    // ---- Swing ----

    /**
     * @return a new panel with a component for each visible option and each child options
     */
    public JPanel getPanel() {
        // Each call builds a new panel, but each Option caches its component, so a second call
        // puts the same components into the new panel; a Swing component that is added to another
        // container leaves its old one.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        // Compact layout drops the 2-pixel space above and below each row and keeps 4 pixels at
        // each side.
        c.insets = verticallyCompact ? new Insets(0, 4, 0, 4) : new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        final Map<String, JComponent> childPanels = new LinkedHashMap<String, JComponent>();
        for (Object item : layout) {
            // Constraints are reset for each item, because the branches below change gridx,
            // gridwidth, weightx and fill.
            c.gridx = 0;
            c.gridwidth = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            if (item instanceof Option) {
                addOptionRow(panel, c, (Option) item);
            } else if (item instanceof HorizontalGroup) {
                HorizontalGroup group = (HorizontalGroup) item;
                // Members sit side by side in a FlowLayout row, each preceded by its label when it
                // has one; LabelOption members show their text through their component only.
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
                for (Option member : group.members) {
                    if (member.getLabel() != null && member.getLabel().length() > 0 && !(member instanceof LabelOption)) {
                        row.add(member.createLabelComponent());
                    }
                    row.add(member.getComponent());
                }
                // A group label takes column 0 and the row column 1; without a label the row spans
                // both columns.
                if (group.label != null && group.label.length() > 0) {
                    panel.add(new JLabel(group.label), c);
                    c.gridx = 1;
                } else {
                    c.gridwidth = 2;
                }
                c.weightx = group.fill ? 1 : 0;
                c.fill = group.fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
                panel.add(row, c);
            } else if (item instanceof JComponent) {
                // Custom components span both columns and stretch across the width.
                c.gridwidth = 2;
                c.weightx = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                panel.add((JComponent) item, c);
            } else if (item instanceof ChildReference) {
                String childName = ((ChildReference) item).name;
                Options child = childOptions.get(childName);
                // The child builds its own panel, recursively, and gets a titled border when it
                // has a label.
                JPanel childPanel = child.getPanel();
                String label = childLabels.get(childName);
                if (label != null && label.length() > 0) {
                    childPanel.setBorder(BorderFactory.createTitledBorder(label));
                }
                // Child panels are kept by key so that the page chooser can show one of them.
                childPanels.put(childName, childPanel);
                c.gridwidth = 2;
                c.weightx = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                panel.add(childPanel, c);
            }
            // Every layout item takes exactly one grid row.
            c.gridy++;
        }
        // Page switching is wired only when a chooser exists and at least one child panel was
        // built.
        if (childOptionsPageChooser != null && !childPanels.isEmpty()) {
            final Option chooser = childOptionsPageChooser;
            // Shows the panel whose key equals the chooser's value name and hides all the others.
            Runnable showChosen = new Runnable() {
                public void run() {
                    String chosen = chooser.getValueAsString();
                    for (Map.Entry<String, JComponent> entry : childPanels.entrySet()) {
                        entry.getValue().setVisible(entry.getKey().equals(chosen));
                    }
                }
            };
            // Runs once now so the new panel starts with only the chosen page visible.
            showChosen.run();
            // The previous getPanel's listener is removed so the chooser no longer updates a panel
            // that has been replaced.
            if (pageChooserListener != null) {
                chooser.removeChangeListener(pageChooserListener);
            }
            pageChooserListener = () -> {
                showChosen.run();
                // The window is packed so that its size fits the page that has just been shown.
                Window window = SwingUtilities.getWindowAncestor(chooser.getComponent());
                if (window != null) {
                    window.pack();
                }
            };
            chooser.addChangeListener(pageChooserListener);
        }
        return panel;
    }

    private static void addOptionRow(JPanel panel, GridBagConstraints c, Option option) {
        String label = option.getLabel();
        // A LabelOption shows its text through its own component, so it gets no separate label.
        boolean hasLabel = label != null && label.length() > 0 && !(option instanceof LabelOption);
        // A labelled, non-spanning option puts its label in column 0 and its component in column
        // 1; otherwise the component spans both columns.
        if (hasLabel && !option.isSpanningComponent()) {
            panel.add(option.createLabelComponent(), c);
            c.gridx = 1;
        } else {
            c.gridwidth = 2;
        }
        // Filling options stretch across the width; others keep their preferred size.
        c.weightx = option.isFillHorizontalSpace() ? 1 : 0;
        c.fill = option.isFillHorizontalSpace() ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        JComponent component = option.getComponent();
        // A spanning option with a label gets label and component together in one box that takes
        // both columns.
        if (hasLabel && option.isSpanningComponent()) {
            JPanel box = new JPanel(new BorderLayout(4, 0));
            box.add(option.createLabelComponent(), BorderLayout.WEST);
            box.add(component, BorderLayout.CENTER);
            component = box;
        }
        panel.add(component, c);
    }

    @Override
    public String toString() {
        // Built from the values only, under an options root, not from the full structure.
        return valuesToXML("options").toString();
    }

    /**
     * Placeholder in layout marking where the child options of this name go.
     */
    private static final class ChildReference {
        final String name;

        ChildReference(String name) {
            this.name = name;
        }
    }

    /**
     * A horizontal row in layout: an optional label, a fill flag and the options added while it
     * was open.
     */
    private static final class HorizontalGroup {
        final String label;
        final boolean fill;
        final List<Option> members = new ArrayList<Option>();

        HorizontalGroup(String label, boolean fill) {
            this.label = label;
            this.fill = fill;
        }
    }

    // ---- option types ----

    /**
     * A choice for a combo box or radio option: a name that is saved and a label that is shown.
     */
    public static class OptionValue {
        /**
         * The name is what gets saved and compared: toString, equals and hashCode all use it.
         */
        private final String name;
        private final String label;
        private final String description;
        private boolean enabled = true;

        public OptionValue(String name, String label) {
            this(name, label, null);
        }

        public OptionValue(String name, String label, String description) {
            this(name, label, description, true);
        }

        /**
         * @param enabled whether the choice can be chosen (a disabled one is shown greyed out)
         */
        public OptionValue(String name, String label, String description, boolean enabled) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.enabled = enabled;
        }

        /**
         * Reads a choice written by {@link #toXML()}.
         */
        protected OptionValue(Element element) throws XMLSerializationException {
            // A missing name makes the choice unreadable, a missing label falls back to the name,
            // and the choice is enabled unless the attribute says "false".
            this.name = element.getAttributeValue("name");
            if (name == null) {
                throw new XMLSerializationException("Option value has no name");
            }
            String labelValue = element.getAttributeValue("label");
            this.label = labelValue == null ? name : labelValue;
            this.description = element.getAttributeValue("description");
            this.enabled = !"false".equals(element.getAttributeValue("enabled"));
        }

        public Element toXML() {
            Element element = new Element("optionValue");
            element.setAttribute("name", name);
            // A null label is written as the name, which matches how the Element constructor reads
            // a missing label.
            element.setAttribute("label", label == null ? name : label);
            if (description != null) {
                element.setAttribute("description", description);
            }
            // Only a disabled state is written, since readers treat a missing attribute as
            // enabled.
            if (!enabled) {
                element.setAttribute("enabled", "false");
            }
            return element;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * The name, so that a value saved as a string identifies the choice.
         */
        @Override
        public String toString() {
            // The name rather than the label, so a string form of the value identifies the choice;
            // combo boxes show the label through their renderer.
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses the name only, so two choices with the same name and different labels
            // are equal; setPossibleValues' contains check, RadioOption's button map and dependent
            // keys all rely on this.
            return o instanceof OptionValue && Objects.equals(name, ((OptionValue) o).name);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals by hashing only the name, with 0 for a null name.
            return name == null ? 0 : name.hashCode();
        }
    }

    /**
     * One named value with a default, shown with a component of type C.
     */
    public static abstract class Option<V, C extends JComponent> {
        private final String name;
        private String label;
        private V defaultValue;
        /**
         * Starts as the default; the constructor stores it directly, without passing it through
         * checkValue.
         */
        private V value;
        private String description;
        private boolean visible = true;
        private boolean enabled = true;
        private boolean advanced;
        private boolean fillHorizontalSpace;
        private boolean spanningComponent;
        private int preferredWidth = -1;
        private String units;
        private final List<SimpleListener> listeners = new ArrayList<SimpleListener>();
        /**
         * Maps a value of this option to the options it switches; keys are compared with
         * Objects.equals by updateDependents.
         */
        private final Map<Object, List<Option>> dependents = new LinkedHashMap<Object, List<Option>>();
        /**
         * Made lazily by getComponent and kept for the option's lifetime.
         */
        private C component;
        Options parentOptions;
        /**
         * True while the value travels between the option and its component, so that the
         * component's listener and setValue do not bounce it back and forth.
         */
        private boolean settingComponent;
        /**
         * Listener bound to the most recent label component; createLabelComponent replaces it.
         */
        private SimpleListener labelListener;

        protected Option(String name, String label, V defaultValue) {
            this.name = name;
            this.label = label;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public V getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(V defaultValue) {
            this.defaultValue = defaultValue;
        }

        public V getValue() {
            return value;
        }

        /**
         * The value is passed through checkValue, stored and pushed into the component, but events
         * fire only on a real change. For an integer option with range 0 to 10, setValue(15)
         * stores 10, and a second setValue(15) fires nothing.
         */
        public void setValue(V newValue) {
            V checked = checkValue(newValue);
            boolean changed = !Objects.equals(checked, value);
            value = checked;
            // Skipped when the value came from the component itself, which already shows it.
            if (component != null && !settingComponent) {
                settingComponent = true;
                try {
                    setValueOnComponent(component, checked);
                } finally {
                    settingComponent = false;
                }
            }
            // Dependents are updated before listeners run, so listeners see dependents that
            // already match the new value.
            if (changed) {
                updateDependents();
                fireChangeListeners();
            }
        }

        /**
         * Lets a subclass correct a value before it is stored (for example clamp it to a range).
         */
        protected V checkValue(V newValue) {
            return newValue;
        }

        /**
         * For a component to report a value the user entered.
         */
        protected void setValueFromComponent(V newValue) {
            // Returns while the component is being set from the option. For example,
            // JTextField.setText fires document events, and without this return they would write
            // the field's text back as the value.
            if (settingComponent) {
                return;
            }
            // Marks the update as coming from the component so setValue does not write it back; a
            // document may not be changed from inside its own listener, which Swing refuses with
            // an IllegalStateException.
            settingComponent = true;
            try {
                setValue(newValue);
            } finally {
                settingComponent = false;
            }
        }

        public String getValueAsString() {
            return getValueAsString(getValue());
        }

        protected String getValueAsString(V v) {
            // A null value is shown as an empty string.
            return v == null ? "" : v.toString();
        }

        /**
         * Parsing goes through setValue, so checkValue, dependents and listeners all apply to
         * parsed values too.
         */
        public void setValueFromString(String string) {
            setValue(getValueFromString(string));
        }

        public abstract V getValueFromString(String value);

        protected abstract C createComponent();

        protected abstract void setValueOnComponent(C component, V value);

        /**
         * Built on first use. The stored value is copied into it under the guard, together with
         * the enabled, visible, tooltip and width settings made before it existed.
         */
        public C getComponent() {
            if (component == null) {
                component = createComponent();
                settingComponent = true;
                try {
                    setValueOnComponent(component, value);
                } finally {
                    settingComponent = false;
                }
                component.setEnabled(enabled);
                component.setVisible(visible);
                if (description != null) {
                    component.setToolTipText(description);
                }
                // Only a positive preferred width overrides the width, and the component's own
                // preferred height is kept.
                if (preferredWidth > 0) {
                    component.setPreferredSize(new Dimension(preferredWidth, component.getPreferredSize().height));
                }
                // Lets code holding only the Swing component find its option through the
                // "AssociatedOption" client property.
                component.putClientProperty("AssociatedOption", this);
            }
            return component;
        }

        /**
         * @return the component, or null when none has been made yet
         */
        protected C getCreatedComponent() {
            return component;
        }

        JComponent createLabelComponent() {
            // Units are added in brackets, for example label "Length" with units "bp" shows
            // "Length (bp)".
            JLabel jLabel = new JLabel(units == null ? label : label + " (" + units + ")");
            jLabel.setEnabled(enabled);
            jLabel.setVisible(visible);
            if (description != null) {
                jLabel.setToolTipText(description);
            }
            // Only the newest label is kept in step with the option; the previous label's listener
            // is removed.
            if (labelListener != null) {
                removeChangeListener(labelListener);
            }
            // Runs on every change event of the option, value changes included, and copies its
            // enabled and visible state onto the label.
            labelListener = () -> {
                jLabel.setEnabled(isEnabled());
                jLabel.setVisible(isVisible());
            };
            addChangeListener(labelListener);
            return jLabel;
        }

        /**
         * Goes through setValue, so the default is checked and listeners fire when the value
         * differs.
         */
        public void restoreDefault() {
            setValue(defaultValue);
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
            if (component != null) {
                component.setToolTipText(description);
            }
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * The component follows at once, and listeners fire only when the state changes; labels
         * and these Options' listeners see it as a change.
         */
        public void setVisible(boolean visible) {
            boolean changed = this.visible != visible;
            this.visible = visible;
            if (component != null) {
                component.setVisible(visible);
            }
            if (changed) {
                fireChangeListeners();
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Same pattern as setVisible: the component is updated and listeners fire only on a
         * change.
         */
        public void setEnabled(boolean enabled) {
            boolean changed = this.enabled != enabled;
            this.enabled = enabled;
            if (component != null) {
                component.setEnabled(enabled);
            }
            if (changed) {
                fireChangeListeners();
            }
        }

        public boolean isAdvanced() {
            return advanced;
        }

        /**
         * Stored and written by toXML; setting it fires no event.
         */
        public void setAdvanced(boolean advanced) {
            this.advanced = advanced;
        }

        public boolean isFillHorizontalSpace() {
            return fillHorizontalSpace;
        }

        /**
         * Read by getPanel when it lays out the row, so a panel built earlier is not affected.
         */
        public void setFillHorizontalSpace(boolean fillHorizontalSpace) {
            this.fillHorizontalSpace = fillHorizontalSpace;
        }

        public boolean isSpanningComponent() {
            return spanningComponent;
        }

        public void setSpanningComponent(boolean spanningComponent) {
            this.spanningComponent = spanningComponent;
        }

        /**
         * Applied only when the component is created.
         */
        public void setPreferredWidth(int preferredWidth) {
            this.preferredWidth = preferredWidth;
        }

        public String getUnits() {
            return units;
        }

        /**
         * Read when a label component is made.
         */
        public void setUnits(String units) {
            this.units = units;
        }

        public Options getParentOptions() {
            return parentOptions;
        }

        /**
         * @return null when the value is acceptable, otherwise a message for the user
         */
        protected String verifyInputIsValid() {
            return null;
        }

        /**
         * Makes dependent enabled (or visible, when hide is true) only while this option's value equals value.
         */
        public void addDependent(Object value, Option dependent, boolean hide) {
            // Dependents are stored under the value that turns them on and are updated at once to
            // match the current value. For a boolean option, addDependent(Boolean.TRUE, other,
            // false) keeps other enabled only while the box is ticked.
            List<Option> list = dependents.get(value);
            if (list == null) {
                list = new ArrayList<Option>();
                dependents.put(value, list);
            }
            list.add(dependent);
            // The mode is stored on the dependent itself, so one dependent has one mode, set by
            // the latest call that added it.
            dependent.dependentHides = hide;
            updateDependents();
        }

        public void addDependent(Option dependent, boolean hide) {
            addDependent(Boolean.TRUE, dependent, hide);
        }

        /**
         * Read by the controlling option's updateDependents: true switches visibility, false
         * switches the enabled state.
         */
        private boolean dependentHides;

        private void updateDependents() {
            for (Map.Entry<Object, List<Option>> entry : dependents.entrySet()) {
                // Keys are compared with Objects.equals, so for choice options a key matches by
                // OptionValue name.
                boolean on = Objects.equals(entry.getKey(), value);
                for (Option dependent : entry.getValue()) {
                    if (dependent.dependentHides) {
                        dependent.setVisible(on);
                    } else {
                        dependent.setEnabled(on);
                    }
                }
            }
        }

        public void addChangeListener(SimpleListener listener) {
            listeners.add(listener);
        }

        public void removeChangeListener(SimpleListener listener) {
            listeners.remove(listener);
        }

        protected void fireChangeListeners() {
            // Iterates over a copy so listeners may change the list while being notified.
            for (SimpleListener listener : new ArrayList<SimpleListener>(listeners)) {
                listener.objectChanged();
            }
        }

        protected void valueToXML(Element element) {
            // The string form becomes the element text; for choice options that is the choice
            // name.
            element.setText(getValueAsString());
        }

        protected void valueFromXML(Element element) {
            // Text that does not parse follows the option's own rule, for example an integer
            // option falls back to its default.
            setValueFromString(element.getText());
        }

        @Override
        public String toString() {
            return name + "=" + getValueAsString();
        }
    }

    public static class StringOption extends Option<String, JTextField> {
        /**
         * Used only when the text field is created.
         */
        private int numberOfColumns = 15;

        public StringOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        public void setNumberOfColumns(int numberOfColumns) {
            this.numberOfColumns = numberOfColumns;
        }

        public String getValueFromString(String value) {
            return value;
        }

        protected JTextField createComponent() {
            final JTextField field = new JTextField(numberOfColumns);
            // Every insertion or removal in the field's document sets the value, so the value
            // tracks each keystroke.
            field.getDocument().addDocumentListener(new TextListener(() -> setValueFromComponent(field.getText())));
            return field;
        }

        protected void setValueOnComponent(JTextField component, String value) {
            // A null value is shown as empty text; once the user edits the field the value becomes
            // a string, never null.
            component.setText(value == null ? "" : value);
        }
    }

    public static class MultipleLineStringOption extends Option<String, JScrollPane> {
        final int numberOfLines;
        final boolean wrapText;
        /**
         * Read when the text area is created, so it must be set before getPanel.
         */
        boolean fixedWidthFont = true;

        public MultipleLineStringOption(String name, String label, String defaultValue, int numberOfLines, boolean wrapText) {
            super(name, label, defaultValue);
            this.numberOfLines = numberOfLines;
            this.wrapText = wrapText;
        }

        /**
         * @param fixedWidthFont whether the text is shown in a fixed-width font (the default)
         */
        public void setFixedWidthFont(boolean fixedWidthFont) {
            this.fixedWidthFont = fixedWidthFont;
        }

        public String getValueFromString(String value) {
            return value;
        }

        protected JScrollPane createComponent() {
            // The area is 30 columns wide with the requested number of rows.
            final JTextArea area = new JTextArea(numberOfLines, 30);
            if (fixedWidthFont) {
                // Keeps the area's current font size and only changes the family to monospaced.
                area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
            }
            area.setLineWrap(wrapText);
            // Word-boundary wrapping follows the same flag as line wrapping.
            area.setWrapStyleWord(wrapText);
            area.getDocument().addDocumentListener(new TextListener(() -> setValueFromComponent(area.getText())));
            // The area sits inside a scroll pane, and setValueOnComponent reaches it through the
            // scroll pane's viewport.
            return new JScrollPane(area);
        }

        /**
         * The view of the scroll pane is the text area made in createComponent.
         */
        protected void setValueOnComponent(JScrollPane component, String value) {
            ((JTextArea) component.getViewport().getView()).setText(value == null ? "" : value);
        }
    }

    public static class IntegerOption extends Option<Integer, JSpinner> {
        private final int minimum;
        private final int maximum;

        public IntegerOption(String name, String label, Integer defaultValue, int minimum, int maximum) {
            super(name, label, defaultValue);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }

        @Override
        protected Integer checkValue(Integer newValue) {
            // A null value becomes the default, which is returned as it is without clamping.
            if (newValue == null) {
                return getDefaultValue();
            }
            // Clamped into range: with minimum 1 and maximum 10, 0 becomes 1 and 42 becomes 10.
            return Math.max(minimum, Math.min(maximum, newValue));
        }

        public Integer getValueFromString(String value) {
            try {
                // Surrounding spaces are trimmed, so " 7 " gives 7.
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                // Text that is not an integer, such as "abc", gives the default value.
                return getDefaultValue();
            }
        }

        protected JSpinner createComponent() {
            // A null value starts the spinner at the minimum. SpinnerNumberModel needs the start
            // value within minimum to maximum, and values stored through setValue are clamped into
            // that range.
            int initial = getValue() == null ? minimum : getValue();
            final JSpinner spinner = new JSpinner(new SpinnerNumberModel(initial, minimum, maximum, 1));
            // Each spinner change reports the new number back through setValueFromComponent.
            spinner.addChangeListener(e -> setValueFromComponent((Integer) spinner.getValue()));
            return spinner;
        }

        protected void setValueOnComponent(JSpinner component, Integer value) {
            // A null value leaves the spinner where it is.
            if (value != null) {
                component.setValue(value);
            }
        }
    }

    public static class DoubleOption extends Option<Double, JSpinner> {
        private final double minimum;
        private final double maximum;

        public DoubleOption(String name, String label, Double defaultValue, double minimum, double maximum) {
            super(name, label, defaultValue);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public double getMinimum() {
            return minimum;
        }

        public double getMaximum() {
            return maximum;
        }

        @Override
        protected Double checkValue(Double newValue) {
            // Same rule as the integer option: null becomes the default, anything else is clamped
            // into range.
            if (newValue == null) {
                return getDefaultValue();
            }
            return Math.max(minimum, Math.min(maximum, newValue));
        }

        public Double getValueFromString(String value) {
            try {
                // Surrounding spaces are trimmed; text that is not a number gives the default
                // value.
                return Double.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return getDefaultValue();
            }
        }

        protected JSpinner createComponent() {
            double initial = getValue() == null ? minimum : getValue();
            // The spinner steps by 0.1, and the start value has the same range requirement as the
            // integer spinner.
            final JSpinner spinner = new JSpinner(new SpinnerNumberModel(initial, minimum, maximum, 0.1));
            // The value is read through Number so the result is a double whatever Number type the
            // model holds.
            spinner.addChangeListener(e -> setValueFromComponent(((Number) spinner.getValue()).doubleValue()));
            return spinner;
        }

        protected void setValueOnComponent(JSpinner component, Double value) {
            if (value != null) {
                component.setValue(value);
            }
        }
    }

    public static class BooleanOption extends Option<Boolean, JCheckBox> {
        public BooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        public Boolean getValueFromString(String value) {
            // Boolean.valueOf is true only for "true" in any letter case, so other text gives
            // false.
            return Boolean.valueOf(value.trim());
        }

        protected JCheckBox createComponent() {
            // The check box carries the label text itself.
            final JCheckBox box = new JCheckBox(getLabel());
            box.addActionListener(e -> setValueFromComponent(box.isSelected()));
            return box;
        }

        @Override
        JComponent createLabelComponent() {
            return new JLabel();
        }

        protected void setValueOnComponent(JCheckBox component, Boolean value) {
            // A null value shows an unticked box.
            component.setSelected(value != null && value);
        }
    }

    /**
     * Base of options whose value is one of a list of {@link OptionValue}s.
     */
    public static abstract class ChoiceOption<T extends OptionValue, C extends JComponent> extends Option<T, C> {
        private final List<T> possibleValues = new ArrayList<T>();
        /**
         * Names of choices shown greyed out and refused by ComboBoxOption;
         * addChildOptionsPageChooser fills it, and RadioOption does not read it.
         */
        final Set<String> disabledValues = new HashSet<String>();

        ChoiceOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
            super(name, label, defaultValue);
            // The given list is copied, so later changes to it do not reach the option.
            this.possibleValues.addAll(possibleValues);
        }

        public List<T> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        @Override
        public T getDefaultValue() {
            return super.getDefaultValue();
        }

        @Override
        public T getValue() {
            return super.getValue();
        }

        /**
         * The list is replaced and the component updated before the value, so a combo box already
         * holds the new choices when its selection is set. When the current value is not among
         * them, the first new choice becomes both default and value, for example value b with new
         * choices a and c gives a. An empty list leaves the value as it is.
         */
        public void setPossibleValues(List<? extends T> values) {
            possibleValues.clear();
            possibleValues.addAll(values);
            if (getCreatedComponent() != null) {
                possibleValuesChanged(getCreatedComponent());
            }
            if (!possibleValues.contains(getValue()) && !possibleValues.isEmpty()) {
                setDefaultValue(possibleValues.get(0));
                setValue(possibleValues.get(0));
            }
        }

        protected void possibleValuesChanged(C component) {
        }

        /**
         * Finds the choice by name, or by label when no name matches.
         */
        public T getValueFromString(String value) {
            // A name match is looked for first, then a label match, then the default is returned.
            // With choices fast labelled "Fast" and slow labelled "Slow", both "slow" and "Slow"
            // give the second choice, while "x" gives the default.
            for (T possibleValue : possibleValues) {
                if (possibleValue.getName().equals(value)) {
                    return possibleValue;
                }
            }
            for (T possibleValue : possibleValues) {
                if (possibleValue.getLabel() != null && possibleValue.getLabel().equals(value)) {
                    return possibleValue;
                }
            }
            return getDefaultValue();
        }

        @Override
        protected String getValueAsString(T v) {
            // The choice name is what is saved and compared; null gives an empty string.
            return v == null ? "" : v.getName();
        }
    }

    public static class ComboBoxOption<T extends OptionValue> extends ChoiceOption<T, JComboBox> {
        public ComboBoxOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
            super(name, label, possibleValues, defaultValue);
        }

        @SuppressWarnings("unchecked")
        protected JComboBox createComponent() {
            // The model is filled from a copy of the choices made at creation time;
            // setPossibleValues swaps in a new model later.
            final JComboBox box = new JComboBox(new Vector<T>(getPossibleOptionValues()));
            box.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // Renders the label instead of toString, which would show the name.
                    Component rendered = super.getListCellRendererComponent(list, value instanceof OptionValue ? ((OptionValue) value).getLabel() : value, index, isSelected, cellHasFocus);
                    // Greys out a choice that is disabled itself or named in disabledValues.
                    if (value instanceof OptionValue && (disabledValues.contains(((OptionValue) value).getName()) || !((OptionValue) value).isEnabled())) {
                        rendered.setEnabled(false);
                    }
                    return rendered;
                }
            });
            // Picking a refused choice puts the box back on the current value and leaves the value
            // unchanged; any other pick becomes the new value.
            box.addActionListener(e -> {
                T selected = (T) box.getSelectedItem();
                if (selected != null && (disabledValues.contains(selected.getName()) || !selected.isEnabled())) {
                    box.setSelectedItem(getValue());
                    return;
                }
                setValueFromComponent(selected);
            });
            return box;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void possibleValuesChanged(JComboBox component) {
            // A new model holds the current choices, and the stored value is selected again so
            // that the box does not keep the model's own first selection.
            component.setModel(new DefaultComboBoxModel(new Vector<T>(getPossibleOptionValues())));
            component.setSelectedItem(getValue());
        }

        protected void setValueOnComponent(JComboBox component, T value) {
            component.setSelectedItem(value);
        }
    }

    public static class RadioOption<T extends OptionValue> extends ChoiceOption<T, JPanel> {
        public enum DependentPosition { BELOW, RIGHT }

        /**
         * Read when the panel is built; also written by toXML and used when the option is copied.
         */
        final Alignment alignment;
        private DependentPosition dependentPosition = DependentPosition.RIGHT;
        /**
         * Keyed by choice, so a lookup matches by choice name; null until the component is made.
         */
        private Map<T, JRadioButton> buttons;

        public RadioOption(String name, String label, List<? extends T> possibleValues, T defaultValue, Alignment alignment) {
            super(name, label, possibleValues, defaultValue);
            this.alignment = alignment;
        }

        public void setDependentPosition(DependentPosition dependentPosition) {
            this.dependentPosition = dependentPosition;
        }

        protected JPanel createComponent() {
            // GridLayout(0, 1) gives one column with any number of rows for vertical alignment,
            // GridLayout(1, 0) one row for horizontal.
            JPanel panel = new JPanel(new GridLayout(alignment == Alignment.VERTICAL_ALIGN ? 0 : 1, alignment == Alignment.VERTICAL_ALIGN ? 1 : 0));
            // The ButtonGroup keeps exactly one button selected at a time.
            ButtonGroup group = new ButtonGroup();
            buttons = new LinkedHashMap<T, JRadioButton>();
            for (final T possibleValue : getPossibleOptionValues()) {
                JRadioButton button = new JRadioButton(possibleValue.getLabel());
                if (possibleValue.getDescription() != null) {
                    button.setToolTipText(possibleValue.getDescription());
                }
                // A disabled choice is shown as a disabled button; disabledValues is not consulted
                // here.
                button.setEnabled(possibleValue.isEnabled());
                // Each button reports its own choice as the new value.
                button.addActionListener(e -> setValueFromComponent(possibleValue));
                group.add(button);
                panel.add(button);
                buttons.put(possibleValue, button);
            }
            return panel;
        }

        protected void setValueOnComponent(JPanel component, T value) {
            // A value with no button, or a call before the buttons exist, leaves the selection as
            // it is.
            JRadioButton button = buttons == null ? null : buttons.get(value);
            if (button != null) {
                button.setSelected(true);
            }
        }
    }

    public static class LabelOption extends Option<String, JLabel> {
        /**
         * Set by Options.addLabelWithIcon and used only when the label component is made.
         */
        private Icon icon;
        private boolean selectable;

        public LabelOption(String name, String label) {
            // The label text serves as default and value, and the component shows the value.
            super(name, label, label);
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public String getValueFromString(String value) {
            // Ignores the string and returns the default, so loading saved values never changes a
            // label's text.
            return getDefaultValue();
        }

        protected JLabel createComponent() {
            return new JLabel(getValue(), icon, SwingConstants.LEFT);
        }

        protected void setValueOnComponent(JLabel component, String value) {
            component.setText(value);
        }
    }

    public static class FileSelectionOption extends Option<String, JPanel> {
        /**
         * Defaults to files only; it is passed to the browse dialog each time the dialog opens.
         */
        private int selectionType = JFileChooser.FILES_ONLY;
        /**
         * Made by createComponent; setValueOnComponent does nothing before it exists.
         */
        private JTextField field;
        /**
         * Checked by verifyInputIsValid, which verifyOptionsAreValid calls only while the option
         * is enabled and visible.
         */
        boolean mustExist;

        public FileSelectionOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        public void setSelectionType(int selectionType) {
            this.selectionType = selectionType;
        }

        public int getSelectionType() {
            return selectionType;
        }

        @Override
        protected String verifyInputIsValid() {
            // A null value, a missing path or a directory all fail the check, because File.isFile
            // is true only for an existing regular file.
            if (mustExist && (getValue() == null || !new File(getValue()).isFile())) {
                return getLabel() + " must be an existing file";
            }
            return null;
        }

        public String getValueFromString(String value) {
            return value;
        }

        protected JPanel createComponent() {
            JPanel panel = new JPanel(new BorderLayout(4, 0));
            field = new JTextField(20);
            // Typing in the field sets the value on each change.
            field.getDocument().addDocumentListener(new TextListener(() -> setValueFromComponent(field.getText())));
            JButton browse = new JButton("Browse...");
            browse.addActionListener(e -> {
                // The dialog opens at the current value when there is one.
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(selectionType);
                String current = getValue();
                if (current != null && current.length() > 0) {
                    chooser.setSelectedFile(new File(current));
                }
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                    // The chosen absolute path goes through setValue, which also writes it into
                    // the text field.
                    setValue(chooser.getSelectedFile().getAbsolutePath());
                }
            });
            panel.add(field, BorderLayout.CENTER);
            panel.add(browse, BorderLayout.EAST);
            return panel;
        }

        protected void setValueOnComponent(JPanel component, String value) {
            // The text is replaced only when it differs, so setting the same value fires no
            // document events.
            if (field != null && !Objects.equals(field.getText(), value)) {
                field.setText(value == null ? "" : value);
            }
        }
    }

    public static class ButtonOption extends Option<String, JButton> {
        /**
         * Kept so that listeners added before the button exists can be attached when it is made,
         * and so copies made from XML can be given the same listeners.
         */
        private final List<java.awt.event.ActionListener> actionListeners = new ArrayList<java.awt.event.ActionListener>();

        public ButtonOption(String name, String label, String buttonText) {
            super(name, label, buttonText);
        }

        /**
         * Stored in every case and attached at once only if the button already exists.
         */
        public void addActionListener(java.awt.event.ActionListener listener) {
            actionListeners.add(listener);
            if (getComponentIfCreated() != null) {
                getComponentIfCreated().addActionListener(listener);
            }
        }

        /**
         * The button made by createComponent; null until then.
         */
        private JButton created;

        private JButton getComponentIfCreated() {
            return created;
        }

        public String getValueFromString(String value) {
            // Ignores the string, so saved values never change the button text.
            return getDefaultValue();
        }

        protected JButton createComponent() {
            // The button text is the option's value, and every stored listener is attached here.
            created = new JButton(getValue());
            for (java.awt.event.ActionListener listener : actionListeners) {
                created.addActionListener(listener);
            }
            return created;
        }

        protected void setValueOnComponent(JButton component, String value) {
            component.setText(value);
        }
    }

    /**
     * A list of rows, each a copy of a template Options. Its string form is the XML of the rows' values.
     */
    public static class MultipleOptions extends Option<List<Options>, JPanel> {
        /**
         * Rows are copies of this template, made by copyTemplate.
         */
        private final Options template;
        final boolean allowEmpty;
        /**
         * Snapshot of the template's values when this option was made; new rows from
         * addValue(true), the + and Add buttons and restoreDefault all take these values.
         */
        private final Element templateValues;
        private JPanel rowsPanel;
        /**
         * Identity set of rows that already carry a change listener, so each row object gets
         * exactly one.
         */
        private final Set<Options> watchedRows = Collections.newSetFromMap(new IdentityHashMap<Options, Boolean>());

        public MultipleOptions(String name, Options template, boolean allowEmpty) {
            // The empty label makes addOptionRow give the rows panel both grid columns.
            super(name, "", new ArrayList<Options>());
            this.template = template;
            this.allowEmpty = allowEmpty;
            this.templateValues = template.valuesToXML("template");
            List<Options> initial = new ArrayList<Options>();
            // When rows may not be empty, the template object itself is the first default row.
            if (!allowEmpty) {
                initial.add(template);
            }
            setDefaultValue(initial);
            // The value is a separate list holding the same row objects as the default list, and
            // setting it attaches the row listeners.
            setValue(new ArrayList<Options>(initial));
        }

        public Options getTemplate() {
            return template;
        }

        @Override
        public void setValue(List<Options> rows) {
            // an edit inside a row counts as a change of this option
            if (watchedRows != null && rows != null) {
                for (Options row : rows) {
                    // add returns true only the first time a row is seen, so a row placed in
                    // several lists is watched once.
                    if (watchedRows.add(row)) {
                        // A change inside a row fires this option's listeners without changing the
                        // row list, and through addCustomOption reaches the owning Options.
                        row.addChangeListener(new SimpleListener() {
                            public void objectChanged() {
                                fireChangeListeners();
                            }
                        });
                    }
                }
            }
            super.setValue(rows);
        }

        @Override
        public void restoreDefault() {
            // the default rows are the rows handed out for editing, so they take the template's first values again
            for (Options row : getDefaultValue()) {
                // Default rows are reset to the snapshot before the value goes back to the default
                // list.
                row.valuesFromXML(templateValues);
            }
            super.restoreDefault();
        }

        public List<Options> getValues() {
            // A read-only view of the current row list.
            return Collections.unmodifiableList(getValue());
        }

        /**
         * Adds a row. With useDefaults the row starts from the template's values as they were when this option was
         * made; otherwise from its current values.
         */
        public Options addValue(boolean useDefaults) {
            // With useDefaults the new row starts from the snapshot taken at construction;
            // otherwise from the template's values as they are now.
            Options row = copyTemplate();
            if (useDefaults) {
                row.valuesFromXML(templateValues);
            } else {
                row.valuesFromXML(template.valuesToXML("template"));
            }
            // A new list is built so that the old value, which may be the default list, is not
            // changed, and setValue sees a changed value, fires listeners and rebuilds the rows
            // panel.
            List<Options> values = new ArrayList<Options>(getValue());
            values.add(row);
            setValue(values);
            return row;
        }

        /**
         * A new Options of the template's class, built the way the template was.
         */
        private Options copyTemplate() {
            try {
                // A subclass is made through its own constructor so that its own options and
                // behaviour come with it; a plain Options goes straight to the structural copy.
                Options copy = template.getClass() == Options.class ? null : newInstanceOf(template);
                if (copy != null) {
                    return copy;
                }
            } catch (RuntimeException e) {
                // falls back to copying the option structure
            }
            // The structural copy keeps the source class and copies each top-level option, group
            // members included, into one flat list; child options are not copied. copyOption's
            // exception for types it cannot copy is not caught here.
            Options copy = new Options(template.getSourceClass());
            for (Option option : template.getOptions()) {
                copy.addCustomOption(copyOption(option));
            }
            return copy;
        }

        private static Options newInstanceOf(Options template) {
            try {
                // A no-arg constructor of any access is used when the class declares one.
                java.lang.reflect.Constructor<? extends Options> constructor = template.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                // A class without a no-arg constructor is tried through its Element constructor.
                return newInstanceFromXML(template);
            } catch (ReflectiveOperationException e) {
                // Any other reflection failure gives null, which sends copyTemplate to the
                // structural copy.
                return null;
            }
        }

        /**
         * A copy made by the template class's Element constructor from the template's XML; the XML holds no listeners,
         * so each button gets the template button's ones.
         */
        private static Options newInstanceFromXML(Options template) {
            try {
                java.lang.reflect.Constructor<? extends Options> constructor = template.getClass().getDeclaredConstructor(Element.class);
                constructor.setAccessible(true);
                // The copy is built from the template's full XML, so it also starts with the
                // template's current values; callers then load the values they want into it.
                Options copy = constructor.newInstance(template.toXML());
                for (Option option : template.getOptions()) {
                    if (option instanceof ButtonOption) {
                        // Assumes the copy holds a ButtonOption of the same name as each template
                        // button.
                        for (java.awt.event.ActionListener listener : ((ButtonOption) option).actionListeners) {
                            ((ButtonOption) copy.getOption(option.getName())).addActionListener(listener);
                        }
                    }
                }
                return copy;
            } catch (ReflectiveOperationException e) {
                // Null sends copyTemplate to the structural copy.
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private static Option copyOption(Option option) {
            Option copy;
            // Each branch copies name, label, default and the settings needed by that type; the
            // copy starts at its default value, not at the source's current value.
            if (option instanceof StringOption) {
                copy = new StringOption(option.getName(), option.getLabel(), (String) option.getDefaultValue());
            } else if (option instanceof MultipleLineStringOption) {
                MultipleLineStringOption m = (MultipleLineStringOption) option;
                copy = new MultipleLineStringOption(m.getName(), m.getLabel(), m.getDefaultValue(), m.numberOfLines, m.wrapText);
            } else if (option instanceof IntegerOption) {
                IntegerOption i = (IntegerOption) option;
                copy = new IntegerOption(i.getName(), i.getLabel(), i.getDefaultValue(), i.getMinimum(), i.getMaximum());
            } else if (option instanceof DoubleOption) {
                DoubleOption d = (DoubleOption) option;
                copy = new DoubleOption(d.getName(), d.getLabel(), d.getDefaultValue(), d.getMinimum(), d.getMaximum());
            } else if (option instanceof BooleanOption) {
                copy = new BooleanOption(option.getName(), option.getLabel(), (Boolean) option.getDefaultValue());
            } else if (option instanceof RadioOption) {
                RadioOption r = (RadioOption) option;
                copy = new RadioOption(r.getName(), r.getLabel(), r.getPossibleOptionValues(), r.getDefaultValue(), r.alignment);
            } else if (option instanceof ComboBoxOption) {
                ComboBoxOption c = (ComboBoxOption) option;
                copy = new ComboBoxOption(c.getName(), c.getLabel(), c.getPossibleOptionValues(), c.getDefaultValue());
            } else if (option instanceof FileSelectionOption) {
                FileSelectionOption f = (FileSelectionOption) option;
                FileSelectionOption fileCopy = new FileSelectionOption(f.getName(), f.getLabel(), f.getDefaultValue());
                fileCopy.setSelectionType(f.getSelectionType());
                copy = fileCopy;
            } else if (option instanceof LabelOption) {
                copy = new LabelOption(option.getName(), option.getLabel());
            } else {
                // Buttons, nested MultipleOptions and other option classes have no branch and end
                // in this exception.
                throw new IllegalStateException("Can't copy option " + option.getName() + " of " + option.getClass());
            }
            // The description is the only general setting carried over besides name and label.
            copy.setDescription(option.getDescription());
            return copy;
        }

        @Override
        protected void valueToXML(Element element) {
            // Each row is written as a value element holding that row's values.
            for (Options row : getValue()) {
                element.addContent(row.valuesToXML(MULTIPLE_VALUE_ELEMENT));
            }
        }

        @Override
        protected void valueFromXML(Element element) {
            // Every saved row becomes a new row object loaded with its values, so the previous
            // rows are dropped.
            List<Options> rows = new ArrayList<Options>();
            for (Object o : element.getChildren(MULTIPLE_VALUE_ELEMENT)) {
                Options row = copyTemplate();
                row.valuesFromXML((Element) o);
                rows.add(row);
            }
            // With no saved rows and rows required, one new row is added with the values a fresh
            // copy of the template starts with.
            if (rows.isEmpty() && !allowEmpty) {
                rows.add(copyTemplate());
            }
            setValue(rows);
        }

        @Override
        public String getValueAsString() {
            // The string form is the XML text of a multipleOptions element holding the rows.
            Element element = new Element("multipleOptions");
            valueToXML(element);
            return new org.jdom.output.XMLOutputter().outputString(element);
        }

        public List<Options> getValueFromString(String value) {
            try {
                // valueFromXML already sets the rows, so setValueFromString's later setValue
                // receives the same list and fires no second change. For example,
                // "<multipleOptions/>" with rows required gives one fresh row.
                Element element = new org.jdom.input.SAXBuilder().build(new java.io.StringReader(value)).getRootElement();
                valueFromXML(element);
                return getValue();
            } catch (Exception e) {
                // Text that is not valid XML leaves the rows as they are.
                return getValue();
            }
        }

        protected JPanel createComponent() {
            // Only the container is made here; getComponent then calls setValueOnComponent, which
            // fills it with rows.
            JPanel panel = new JPanel(new BorderLayout());
            rowsPanel = new JPanel();
            rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
            panel.add(rowsPanel, BorderLayout.CENTER);
            return panel;
        }

        protected void setValueOnComponent(JPanel component, List<Options> value) {
            // Before the component exists there is nothing to fill.
            if (rowsPanel == null) {
                return;
            }
            // All row lines are rebuilt on every change of the row list.
            rowsPanel.removeAll();
            for (final Options row : value) {
                JPanel line = new JPanel(new BorderLayout(4, 0));
                // Each rebuild asks the row for a new panel.
                line.add(row.getPanel(), BorderLayout.CENTER);
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
                JButton add = new JButton("+");
                add.addActionListener(e -> {
                    Options newRow = copyTemplate();
                    newRow.valuesFromXML(templateValues);
                    List<Options> values = new ArrayList<Options>(getValue());
                    // Inserts a new row with the snapshot values right after this one: with rows A
                    // and B, + on A gives A, new, B.
                    values.add(values.indexOf(row) + 1, newRow);
                    setValue(values);
                });
                JButton remove = new JButton("-");
                // The last remaining row cannot be removed when rows are required.
                remove.setEnabled(allowEmpty || value.size() > 1);
                remove.addActionListener(e -> {
                    List<Options> values = new ArrayList<Options>(getValue());
                    // Removes this row from a copy of the list and sets the copy, which rebuilds
                    // the lines.
                    values.remove(row);
                    setValue(values);
                });
                buttons.add(add);
                buttons.add(remove);
                line.add(buttons, BorderLayout.EAST);
                rowsPanel.add(line);
            }
            // An empty list shows a single Add button, which adds a row from the snapshot values.
            if (value.isEmpty()) {
                JButton add = new JButton("Add");
                add.addActionListener(e -> addValue(true));
                rowsPanel.add(add);
            }
            // The panel is laid out again and its window packed to fit the new number of rows.
            rowsPanel.revalidate();
            Window window = SwingUtilities.getWindowAncestor(rowsPanel);
            if (window != null) {
                window.pack();
            }
        }
    }

    /**
     * Sends every kind of document change to one callback, so the owning option reads the full
     * text after each edit.
     */
    private static final class TextListener implements DocumentListener {
        private final Runnable onChange;

        TextListener(Runnable onChange) {
            this.onChange = onChange;
        }

        public void insertUpdate(DocumentEvent e) {
            onChange.run();
        }

        public void removeUpdate(DocumentEvent e) {
            onChange.run();
        }

        /**
         * Attribute changes also run the callback, which sets the same text again and so fires
         * nothing.
         */
        public void changedUpdate(DocumentEvent e) {
            onChange.run();
        }
    }
}
