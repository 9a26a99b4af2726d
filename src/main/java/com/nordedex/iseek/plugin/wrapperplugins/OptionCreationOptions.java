/*
 * Builds the form used to define or edit one wrapper option: its command line switch, label,
 * description, option type, name-value separator, sequence types and platforms. Each option type
 * value below knows which range, choice and default-value fields it needs, and it builds the
 * matching WrapperOption from the form's current values. The constructor that takes an existing
 * WrapperOption first builds a blank form and then copies that option's values into it. Listeners
 * keep the default-choice dropdown in step with the possible values, and they reapply field
 * visibility whenever the type changes. verifyOptionsAreValid returns the first problem it finds,
 * or null.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ValueProvider;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

public class OptionCreationOptions extends Options {
    private final StringOption commandLineSwitch;
    private final ComboBoxOption<AlphabetOptionValue> alphabet;
    private final ComboBoxOption<PlatformOptionValue> platform;
    private final StringOption optionLabel;
    private final ComboBoxOption<OptionTypeOptionValue> optionType;
    private final MultipleLineStringOption description;
    /**
     * These fields are package-private, and only some of them are shown at a time, depending on
     * the selected option type.
     */
    final PossibleValueOption possibleValues;
    final IntegerOption minIntValue;
    final IntegerOption maxIntValue;
    final DoubleOption minDoubleValue;
    final DoubleOption maxDoubleValue;
    final StringOption defaultString;
    final MultipleLineStringOption defaultMultiLine;
    final IntegerOption defaultIntegerOption;
    final DoubleOption defaultDoubleOption;
    final ComboBoxOption<OptionValue> defaultCombo;
    final BooleanOption defaultBoolean;
    /**
     * Each type passes its flags in this order: possible-values list, integer range, decimal range
     * and separator, followed by a supplier for its default-value field. The supplier reads the
     * outer field only when it is called. That matters because these field initializers run before
     * the constructor body assigns defaultString and the other default fields.
     */
    private final OptionTypeOptionValue textType = new OptionTypeOptionValue("text", "Text", false, false, false, true, new ValueProvider<Option>() {
        public Option get() {
            return defaultString;
        }
    }) {
        // The new wrapper takes the value that the default-string field holds at the moment of
        // creation.
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.StringOptionWrapper(label, description, shortName, defaultString.getValue(), constraints);
        }

    };
    private final OptionTypeOptionValue textInFileType = new OptionTypeOptionValue("textInFile", "Text written to file", false, false, false, true, new ValueProvider<Option>() {
        public Option get() {
            return defaultMultiLine;
        }
    }) {
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.MultiLineStringOptionWrapper(label, description, shortName, defaultMultiLine.getValue(), constraints);
        }
    };
    /**
     * Passwords have no default-value field, so the supplier gives null and the wrapper always
     * starts from an empty string.
     */
    private final OptionTypeOptionValue passwordType = new OptionTypeOptionValue("password", "Password", false, false, false, true, new ValueProvider<Option>() {
        public Option get() {
            return null;
        }
    }) {
        @Override
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.PasswordOptionWrapper(label, description, shortName, "", constraints);
        }
    };

    /**
     * The label type hides both the separator and the command line switch, and it has no
     * default-value field.
     */
    private final OptionTypeOptionValue labelType = new OptionTypeOptionValue("label", "Label", false, false, false, false, new ValueProvider<Option>() {
        public Option get() {
            return null;
        }
    }) {
        @Override
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            // Here getName() resolves to this value's own name, "label". The first argument is
            // therefore not used, and every label wrapper receives that fixed name.
            return new WrapperOption.LabelOptionWrapper(getName(), description, constraints);
        }

        @Override
        boolean showsCommandLineSwitch() {
            return false;
        }
    };

    private final OptionTypeOptionValue integerType = new OptionTypeOptionValue("integer", "Integer", false, true, false, true, new ValueProvider<Option>() {
        public Option get() {
            return defaultIntegerOption;
        }
    }) {
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            // The default, minimum and maximum are all read from the form when the wrapper is
            // created, so they reflect the user's latest edits.
            return new WrapperOption.IntegerOptionWrapper(label, description, shortName, defaultIntegerOption.getValue(), minIntValue.getValue(), maxIntValue.getValue(), constraints);
        }

    };
    private final OptionTypeOptionValue doubleType = new OptionTypeOptionValue("double", "Decimal", false, false, true, true, new ValueProvider<Option>() {
        public Option get() {
            return defaultDoubleOption;
        }
    }) {
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.DoubleOptionWrapper(label, description, shortName, defaultDoubleOption.getValue(), minDoubleValue.getValue(), maxDoubleValue.getValue(), constraints);
        }
    };
    /**
     * The choice types turn on the possible-values list and share defaultCombo as their default
     * field, so comboBox and radioButton differ only in the wrapper class they build.
     */
    private final OptionTypeOptionValue comboBoxType = new OptionTypeOptionValue("comboBox", "Dropdown list", true, false, false, true, new ValueProvider<Option>() {
        public Option get() {
            return defaultCombo;
        }
    }) {
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.ComboBoxOptionWrapper(label, description, shortName, defaultCombo.getValue(), possibleValues.toOptionValues(), constraints);
        }

    };
    private final OptionTypeOptionValue radioButtonType = new OptionTypeOptionValue("radioButton", "Radio button", true, false, false, true, new ValueProvider<Option>() {
        public Option get() {
            return defaultCombo;
        }
    }) {
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.RadioOptionWrapper(label, description, shortName, defaultCombo.getValue(), possibleValues.toOptionValues(), constraints);
        }
    };
    /**
     * Checkboxes hide the separator, because a checkbox contributes only its switch when on and
     * nothing when off.
     */
    private final OptionTypeOptionValue booleanType = new OptionTypeOptionValue("boolean", "Checkbox", false, false, false, false, new ValueProvider<Option>() {
        public Option get() {
            return defaultBoolean;
        }
    }) {
        WrapperOption createOption(String label, String description, String shortName, WrapperOption.OptionConstraints constraints) {
            return new WrapperOption.BooleanOptionWrapper(label, description, shortName, defaultBoolean.getValue(), constraints);
        }
    };
    /**
     * This list is declared after every type value, so initialization order leaves none of its
     * entries null. Its first entry, text, is the type initially selected, and showOnlyOption
     * walks this list to hide every other type's default field.
     */
    private final List<OptionTypeOptionValue> optionTypes = Arrays.asList(
            textType, textInFileType, passwordType, integerType, doubleType, comboBoxType, radioButtonType, booleanType, labelType
    );
    private static final String LABEL_PREFIX = "label_";
    /**
     * The switches already taken by other options are kept by reference and checked against this
     * option's full identifier in verifyOptionsAreValid.
     */
    private final Set<String> usedSwitches;
    /**
     * This field is assigned late in the constructor, after the type listener is attached, so
     * visibility must not be applied before it exists.
     */
    private ComboBoxOption<OptionValue> nameValueSeparator;
    /**
     * This is the stored name of the separator choice that leaves the switch off the command line;
     * the empty-switch error message points users to it.
     */
    public static final String IGNORE_SEPARATOR_NAME = "Ignore";

    /**
     * Builds a blank form, then loads an existing option into it. Setting optionType triggers the
     * type listener, which reapplies visibility before the matching defaults and ranges are filled
     * in.
     */
    OptionCreationOptions(WrapperOption option, boolean forNucleotideOnly, Set<String> usedSwitches) {
        this(forNucleotideOnly, usedSwitches);
        commandLineSwitch.setValue(option.getDisplayName());
        optionLabel.setValue(option.getLabel());
        String optionDescription = option.getDescription();
        description.setValue(optionDescription == null ? "" : optionDescription);
        // A category that matches no separator name falls back to Space.
        nameValueSeparator.setValue(getSeparatorByName(option.constraints.category));
        if (option instanceof WrapperOption.StringOptionWrapper) {
            optionType.setValue(textType);
            defaultString.setValue((String)option.getDefaultValue());
        } else if(option instanceof WrapperOption.MultiLineStringOptionWrapper) {
            optionType.setValue(textInFileType);
            defaultMultiLine.setValue((String)option.getDefaultValue());
        } else if(option instanceof WrapperOption.PasswordOptionWrapper) {
            optionType.setValue(passwordType);
        } else if(option instanceof WrapperOption.LabelOptionWrapper) {
            optionType.setValue(labelType);
        } else if(option instanceof WrapperOption.IntegerOptionWrapper) {
            optionType.setValue(integerType);
            WrapperOption.IntegerOptionWrapper intOption = (WrapperOption.IntegerOptionWrapper)option;
            defaultIntegerOption.setValue(intOption.getDefaultValue());
            minIntValue.setValue(intOption.getMinimum());
            maxIntValue.setValue(intOption.getMaximum());
        } else if(option instanceof WrapperOption.DoubleOptionWrapper) {
            optionType.setValue(doubleType);
            WrapperOption.DoubleOptionWrapper doubleOption = (WrapperOption.DoubleOptionWrapper)option;
            defaultDoubleOption.setValue(doubleOption.getDefaultValue());
            minDoubleValue.setValue(doubleOption.getMinimum());
            maxDoubleValue.setValue(doubleOption.getMaximum());
        } else if(option instanceof WrapperOption.BooleanOptionWrapper) {
            optionType.setValue(booleanType);
            defaultBoolean.setValue(((WrapperOption.BooleanOptionWrapper)option).getDefaultValue());
        } else {
            // Any wrapper that matches none of the cases above is treated as a choice wrapper, and
            // only its choice list is restored here.
            assert option instanceof WrapperOption.ChoiceOptionWrapper;
            WrapperOption.ChoiceOptionWrapper choiceOption = (WrapperOption.ChoiceOptionWrapper)option;
            optionType.setValue(choiceOption instanceof WrapperOption.ComboBoxOptionWrapper ? comboBoxType : radioButtonType);
            possibleValues.setOptionValues(choiceOption.getChoices());
        }
        // The alphabet field exists only when the form was built with forNucleotideOnly true, so
        // the sequence-type limit is restored only in that case.
        if(alphabet != null) {
            alphabet.setValue(AlphabetOptionValue.fromAlphabets(option.getAlphabets()));
        }
        platform.setValue(PlatformOptionValue.forPlatforms(option.getPlatforms()));
    }

    /**
     * This is the separator list shared by all forms. Each entry's name is the separator text
     * itself, except for the last entry, whose name is IGNORE_SEPARATOR_NAME. The first entry,
     * Space, is both the initial choice and the fallback of getSeparatorByName.
     */
    private static List<OptionValue> nameValueSeparators = Arrays.asList(
            new OptionValue(" ", "Space"),
            new OptionValue("=", "="),
            new OptionValue(":", ":"),
            new OptionValue("-", "-"),
            new OptionValue("", "No Separator"),
            new OptionValue(IGNORE_SEPARATOR_NAME, "Ignore the command line switch - just use the value")
    );

    /**
     * Matches on the stored name. For example, "=" returns the "=" entry, while an unknown name or
     * null falls through to Space; a null name does not throw, because equals is called on the
     * list entry.
     */
    private static OptionValue getSeparatorByName(String name) {
        for (OptionValue value : nameValueSeparators) {
            if(value.getName().equals(name)) {
                return value;
            }
        }
        return nameValueSeparators.get(0);
    }

    /**
     * Creates every field, wires the listeners, and then applies the visibility of the initially
     * selected type.
     */
    OptionCreationOptions(boolean forNucleotideOnly, final Set<String> usedSwitches) {
        this.usedSwitches = usedSwitches;
        commandLineSwitch = addStringOption("commandLine", "Command Line Switch:", "", "command line switch");
        commandLineSwitch.setDescription("<html>This is the value specified on the command line followed by the value of the option." +
                "<br>For checkbox options this is the value specified when the checkbox is on." +
                " When a checkbox is off, no value is used<html>");
        optionLabel = addStringOption("label", "Option label:", "", "label for this option");
        optionLabel.setDescription("The label displayed next to this option inside Geneious.");
        optionType = addComboBoxOption("type", "Option type:", optionTypes, optionTypes.get(0));
        description = addMultipleLineStringOption("description", "Option description:", "", 5, true);
        description.setDescription("The description for this option, which can be html if it starts with an <html> tag");
        description.setFillHorizontalSpace(true);
        description.setFixedWidthFont(false);

        // The possible-values list starts empty, so the choice types initially have nothing to
        // offer.
        ArrayList<PossibleValue> initialOptions = new ArrayList<PossibleValue>();
        possibleValues = addCustomOption(new PossibleValueOption("possibleValues", "Possible Values:", initialOptions));

        beginAlignHorizontally("", false);
        // The range bounds span the full int range, so any pair of minimum and maximum can be
        // entered; both start at 0.
        minIntValue = addIntegerOption("intMin", "Minimum value:", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        maxIntValue = addIntegerOption("intMax", "Maximum value", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        // The lower limit is -Double.MAX_VALUE rather than Double.MIN_VALUE, because
        // Double.MIN_VALUE is the smallest positive double and would forbid negative bounds.
        minDoubleValue = addDoubleOption("doubleMin", "Minimum value:", 0d, -Double.MAX_VALUE, Double.MAX_VALUE);
        maxDoubleValue = addDoubleOption("doubleMax", "Maximum value", 0d, -Double.MAX_VALUE, Double.MAX_VALUE);
        endAlignHorizontally();
        defaultString = addStringOption("defaultString", "Default value:", "");
        defaultMultiLine = addMultipleLineStringOption("defaultMultipleLineStringOption", "Default value:", "", 5, false);
        defaultIntegerOption = addIntegerOption("defaultInteger", "Default value:", 0);
        defaultDoubleOption = addDoubleOption("defaultDouble", "Default value:", 0d);
        // Until possible values exist, the default dropdown holds only the "(Empty)" placeholder.
        defaultCombo = addComboBoxOption("defaultCombo", "Default value:", Collections.singletonList(emptyValue), emptyValue);
        defaultBoolean = addBooleanOption("defaultBoolean", "Default value:", false);

        // Rebuilds the default dropdown's choices from the possible values and enables it only
        // when the list is both shown and non-empty. For example, with the values a and b shown,
        // the choices become a and b and the dropdown is enabled. An empty list restores the
        // placeholder and disables the dropdown.
        final SimpleListener listChangeListener = new SimpleListener() {
            public void objectChanged() {
                List<OptionValue> list = possibleValues.toOptionValues();
                defaultCombo.setPossibleValues(list.isEmpty() ?
                        Collections.singletonList(emptyValue) :
                        list
                );
                defaultCombo.setEnabled(possibleValues.isVisible() && !list.isEmpty());
            }
        };
        possibleValues.addChangeListener(listChangeListener);
        // Property changes reported by the list's component also refresh the default choices, in
        // addition to the option's own change events.
        possibleValues.getComponent().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                listChangeListener.objectChanged();
            }
        });
        // Running the listener once brings the default dropdown into line with the empty starting
        // list, leaving it on the placeholder and disabled.
        listChangeListener.objectChanged();
        SimpleListener optionTypeListener = new SimpleListener() {
            public void objectChanged() {
                // Leaving the label type clears any switch that starts with "label_", because
                // verifyOptionsAreValid rejects that prefix whenever the switch is visible.
                if (optionType.getValue() != labelType && commandLineSwitch.getValue().startsWith(LABEL_PREFIX)) {
                    commandLineSwitch.setValue("");
                }
                optionType.getValue().applyVisibility();
            }
        };
        optionType.addChangeListener(optionTypeListener);

        nameValueSeparator = addComboBoxOption("nameValueSeparator", "Name-Value Separator", nameValueSeparators, nameValueSeparators.get(0));
        // The sequence-type field is created only when forNucleotideOnly is true; otherwise it
        // stays null, and later code checks for null before using it.
        alphabet = forNucleotideOnly ? AlphabetOptionValue.addSequenceTypeOption("Available on sequence type: ", this, AlphabetOptionValue.nucleotideOrAminoAcid) : null;
        if(alphabet != null) {
            alphabet.setDescription("Optionally limit this option to only showing up on specific types on input sequences");
        }
        platform = PlatformOptionValue.addComboBox(this, PlatformOptionValue.allPlatforms);
        platform.setDescription("Optionally limit this option to only showing up on specific platforms");
        // Visibility is applied by hand once every field it touches exists, including
        // nameValueSeparator, which is created just above.
        optionTypeListener.objectChanged();
        setVerticallyCompact(true);
    }

    /**
     * Shows the given default value option and hides the default value options of all other option types.
     * @param option the only default value option that should be visible
     */
    void showOnlyOption(final Option option) {
        // Lists.transform gives a lazy view that maps each type to its default field. Both choice
        // types map to defaultCombo, so that field is visited twice with the same result. Passing
        // null hides every default field.
        for (Option o : Lists.transform(optionTypes, new Function<OptionTypeOptionValue, Option>() {
            @Override
            public Option apply(@SuppressWarnings({"TypeMayBeWeakened"}) OptionTypeOptionValue optionValue) {
                return optionValue.getDefaultOption();
            }
        })) {
            if(o != null) { // option types without a default value option supply null
                o.setVisible(o == option);
            }
        }
    }


    /**
     * This static placeholder is shared by all forms and is initialized with the class, before any
     * constructor uses it.
     */
    private static final OptionValue emptyValue = new OptionValue("empty", "(Empty)");

    /**
     * A choice of option type, knowing which fields it shows and how to build its {@link WrapperOption}.
     */
    abstract class OptionTypeOptionValue extends OptionValue {
        /**
         * Despite its name, showsSwitchOnly controls whether the possible-values list is shown.
         * The switch field's visibility comes instead from showsCommandLineSwitch, which only the
         * label type overrides to false.
         */
        private final boolean showsSwitchOnly;
        private final boolean showsIntegerRange;
        private final boolean showsDoubleRange;
        private final boolean showsSeparator;
        private final ValueProvider<Option> optionSupplier;

        OptionTypeOptionValue(String internalName, String label, boolean showsSwitchOnly, boolean showsIntegerRange, boolean showsDoubleRange, boolean showsSeparator, ValueProvider<Option> optionSupplier) {
            super(internalName, label);
            this.showsSwitchOnly = showsSwitchOnly;
            this.showsIntegerRange = showsIntegerRange;
            this.showsDoubleRange = showsDoubleRange;
            this.showsSeparator = showsSeparator;
            this.optionSupplier = optionSupplier;
        }

        /**
         * Shows the fields this type needs, hides the rest, and leaves only this type's default
         * field visible, or none when the supplier gives null.
         */
        void applyVisibility() {
            OptionCreationOptions.this.possibleValues.setVisible(showsSwitchOnly);
            OptionCreationOptions.this.minIntValue.setVisible(showsIntegerRange);
            OptionCreationOptions.this.maxIntValue.setVisible(showsIntegerRange);
            OptionCreationOptions.this.minDoubleValue.setVisible(showsDoubleRange);
            OptionCreationOptions.this.maxDoubleValue.setVisible(showsDoubleRange);
            OptionCreationOptions.this.nameValueSeparator.setVisible(showsSeparator);
            OptionCreationOptions.this.showOnlyOption(optionSupplier.get());
            OptionCreationOptions.this.commandLineSwitch.setVisible(showsCommandLineSwitch());
        }

        /**
         * createOption() passes these arguments in order: the switch identifier from
         * getCommandLineSwitch, the option label, and the description, or null when the
         * description is empty.
         */
        abstract WrapperOption createOption(@SuppressWarnings({"TypeMayBeWeakened"}) String label,
                                            @SuppressWarnings({"TypeMayBeWeakened"}) String description,
                                            @SuppressWarnings({"TypeMayBeWeakened"}) String commandLineSwitch,
                                            WrapperOption.OptionConstraints constraints
        );

        /**
         * Returns null for the password and label types, which have no default-value field.
         */
        public Option getDefaultOption() {
            return optionSupplier.get();
        }

        boolean showsCommandLineSwitch() {
            return true;
        }
    }

    /**
     * @return the identifier for the option: the command line switch, prefixed when the option is limited to
     *         protein or nucleotide sequences only.
     */
    private String getCommandLineSwitch() {
        // Any earlier sequence-type prefix is stripped before a new one is added, so repeated
        // calls do not stack prefixes.
        String name = WrapperOption.stripOnlyPrefix(commandLineSwitch.getValue().trim());
        List<SequenceDocument.Alphabet> alphabets = alphabet == null ? null : alphabet.getValue().getAlphabets();
        // Tracing the cases: a switch "k" limited to protein becomes "protein_only_option_k", and
        // one limited to nucleotide becomes "nucleotide_only_option_k". Both alphabets, or no
        // alphabet field at all, leave it as "k". An empty list takes the first branch.
        if(alphabets != null) {
            if(!alphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                name = "protein_only_option_" + name;
            } else if(!alphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
                name = "nucleotide_only_option_" + name;
            }
        }
        return name;
    }

    public WrapperOption createOption() {
        String optionDescription = description.getValue();
        WrapperOption.OptionConstraints constraints = new WrapperOption.OptionConstraints(alphabet == null ? null : alphabet.getValue().getAlphabets(),
                                                              platform.getValue().getPlatforms(),
                                                              nameValueSeparator.getValue().getName());
        // An empty description is passed on as null.
        return optionType.getValue().createOption(getCommandLineSwitch(), optionLabel.getValue(), "".equals(optionDescription) ? null : optionDescription, constraints);
    }

    void setCommandLineSwitch(String commandLineSwitch) {
        this.commandLineSwitch.setValue(commandLineSwitch);
    }

    void setAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        this.alphabet.setValue(AlphabetOptionValue.fromAlphabets(alphabets));
    }

    void setDefaultValue(Object defaultValue) {
        // Writes into the default field of whichever type is currently selected, so the type must
        // be set first.
        optionType.getValue().optionSupplier.get().setValue(defaultValue);
    }

    void setOptionDescription(String description) {
        this.description.setValue(description);
    }

    void setOptionLabel(String label) {
        this.optionLabel.setValue(label);
    }

    void setPlatforms(List<Utils.Platform> platforms) {
        this.platform.setValue(PlatformOptionValue.forPlatforms(platforms));
    }


    @Override
    public String verifyOptionsAreValid() {
        // The switch is checked for emptiness and the reserved prefix only while it is shown,
        // which excludes the label type.
        if (commandLineSwitch.isVisible()) {
            String cmdLineSwitch = commandLineSwitch.getValue().trim();
            if("".equals(cmdLineSwitch)) {
                return "Command line switch cannot be empty as this is used to uniquely identify the option." +
                        " Use the Ignore Name-Value separator to exclude the switch from the command line.";
            }
            if (cmdLineSwitch.startsWith(LABEL_PREFIX)) {
                return "command line switches cannot start with \"" + LABEL_PREFIX + "\"";
            }
        }
        // This check runs for every type and uses the prefixed identifier, so "k" limited to
        // protein collides only with another "protein_only_option_k".
        if(usedSwitches.contains(getCommandLineSwitch())) {
            return "This command line switch is in use by another option";
        }
        // Only an exactly empty label is rejected; a label of spaces passes.
        if("".equals(optionLabel.getValue())) {
            return "Label cannot be empty";
        }
        if (possibleValues.isVisible() && possibleValues.getValue().isEmpty()) {
            return "Possible values cannot be empty";
        }
        // The range check runs only while the integer range fields are shown. For example, a
        // default of 5 with a minimum of 0 and a maximum of 3 fails this check.
        if(minIntValue.isVisible() && (defaultIntegerOption.getValue() < minIntValue.getValue() || defaultIntegerOption.getValue() > maxIntValue.getValue())) {
            return "Default integer value must be within the range specified by the minimum and maximum values. " +
                    "Default value=" +defaultIntegerOption.getValue()+" Minimum="+minIntValue.getValue()+" Maximum="+maxIntValue.getValue();
        }
        // Null means every check passed.
        return null;
    }


}
