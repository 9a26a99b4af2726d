/*
 * Describes one wrapper-plugin option apart from the Geneious Options UI, so it can be compared,
 * hashed and rebuilt later. fromOption turns an Options.Option into the matching subclass by
 * testing types in a fixed order. Each subclass's addToOptions then adds an equivalent option back
 * to an Options holder. Every option carries OptionConstraints giving the alphabets, platforms and
 * category it applies to. Names may carry a nucleotide-only or protein-only prefix, which is
 * removed for display.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.PasswordOption;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.List;

public abstract class WrapperOption<T> {

    /**
     * Shared defaults that OptionConstraints substitutes when no platform or alphabet list is
     * given.
     */
    public static final List<Utils.Platform> allPlatforms = Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux);
    public static final List<SequenceDocument.Alphabet> allAlphabets = Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);

    /**
     * Not final because LabelOptionWrapper replaces it with the name the Options holder assigns to
     * the label.
     */
    String name;
    final String label;
    private final String description;
    private final T defaultValue;

    /**
     * All three fields take part in equals and hashCode, so constraints also affect WrapperOption
     * equality.
     */
    public static class OptionConstraints {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OptionConstraints that = (OptionConstraints) o;

            if (alphabets != null ? !alphabets.equals(that.alphabets) : that.alphabets != null) return false;
            if (category != null ? !category.equals(that.category) : that.category != null) return false;
            if (platforms != null ? !platforms.equals(that.platforms) : that.platforms != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = category != null ? category.hashCode() : 0;
            result = 31 * result + (alphabets != null ? alphabets.hashCode() : 0);
            result = 31 * result + (platforms != null ? platforms.hashCode() : 0);
            return result;
        }

        public OptionConstraints(List<SequenceDocument.Alphabet> alphabets, List<Utils.Platform> platforms, String category) {
            // A null list is replaced by the shared full list, so alphabets and platforms end up
            // non-null. category may stay null.
            this.alphabets = alphabets != null ? alphabets : allAlphabets;
            this.platforms = platforms != null ? platforms : allPlatforms;
            this.category = category;
        }
        public final String category;
        public final List<SequenceDocument.Alphabet> alphabets;
        public final List<Utils.Platform> platforms;
    }

    public final OptionConstraints constraints;

    WrapperOption(String name, String label, String description, T defaultValue, OptionConstraints constraints) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.constraints = constraints;
    }

    @Override
    public String toString() {
        // Display text of the label, cut to 80 characters, followed by the unprefixed name in
        // parentheses. For example, display text "Gap penalty" with name "protein_only_option_gap"
        // gives "Gap penalty (gap)".
        String result = StringUtilities.trimToLength(EdtUtilities.toDisplayText(label), 80, true);
        // Names beginning with label_ get no name suffix.
        if(!name.startsWith("label_")) {
            result += " (" + getDisplayName() + ")";
        }
        return result;
    }

    public static final String NUCLEOTIDE_ONLY_PREFIX = "nucleotide_only_option_";
    public static final String PROTEIN_ONLY_PREFIX = "protein_only_option_";

    /**
     * Removes at most one prefix, checking the nucleotide one first. "nucleotide_only_option_k"
     * becomes "k", and a name with neither prefix is returned unchanged.
     */
    public static String stripOnlyPrefix(String inName) {
        if(inName.startsWith(NUCLEOTIDE_ONLY_PREFIX)) {
            return inName.substring(NUCLEOTIDE_ONLY_PREFIX.length());
        } else if(inName.startsWith(PROTEIN_ONLY_PREFIX)) {
            return inName.substring(PROTEIN_ONLY_PREFIX.length());
        }
        return inName;
    }

    public String getName() {
        return name;
    }

    /**
     * getName keeps the prefix. This version is what toString shows.
     */
    public String getDisplayName() {
        return stripOnlyPrefix(name);
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     *
     * @param options The options holder to add this option to
     */
    abstract void addToOptions(Options options);

    /**
     * Converts a Geneious Options.Option object into a WrapperOption object
     * @param option The option to convert
     * @return the converted option
     */
    public static WrapperOption fromOption(Options.Option option, OptionConstraints constraints) {
        String name = option.getName();
        String label = option.getLabel();
        String description = option.getDescription();
        // Types are tested in the order written, so an option that is an instance of several
        // tested classes gets the first match.
        if(option instanceof Options.StringOption) {
            return new StringOptionWrapper(name, label, description, ((Options.StringOption)option).getDefaultValue(), constraints);
        } else if(option instanceof Options.MultipleLineStringOption) {
            return new MultiLineStringOptionWrapper(name, label, description, ((Options.MultipleLineStringOption)option).getDefaultValue(), constraints);
        } else if(option instanceof PasswordOption) {
            return new PasswordOptionWrapper(name, label, description, ((PasswordOption)option).getDefaultValue(), constraints);
        } else if(option instanceof Options.LabelOption) {
            // The label option's value becomes the label text. Description and default are both
            // empty strings.
            return new LabelOptionWrapper(name, ((Options.LabelOption)option).getValue(), constraints);
        } else if(option instanceof Options.IntegerOption) {
            Options.IntegerOption intOption = (Options.IntegerOption)option;
            return new IntegerOptionWrapper(name, label, description, intOption.getDefaultValue(), intOption.getMinimum(), intOption.getMaximum(), constraints);
        } else if(option instanceof Options.DoubleOption) {
            Options.DoubleOption doubleOption = (Options.DoubleOption)option;
            return new DoubleOptionWrapper(name, label, description, doubleOption.getDefaultValue(), doubleOption.getMinimum(), doubleOption.getMaximum(), constraints);
        } else if(option instanceof Options.ComboBoxOption) {
            Options.ComboBoxOption comboOption = (Options.ComboBoxOption)option;
            return new ComboBoxOptionWrapper(name, label, description, comboOption.getDefaultValue(), comboOption.getPossibleOptionValues(), constraints);
        } else if(option instanceof Options.BooleanOption) {
            return new BooleanOptionWrapper(name, label, description, ((Options.BooleanOption)option).getDefaultValue(), constraints);
        }
        // Any option not matched above is treated as a RadioOption. The assert checks this only
        // when assertions are enabled; otherwise a non-radio option fails at the cast with
        // ClassCastException.
        assert option instanceof Options.RadioOption;
        Options.RadioOption radioOption = (Options.RadioOption)option;
        return new RadioOptionWrapper(name, label, description, radioOption.getDefaultValue(), radioOption.getPossibleOptionValues(), constraints);
    }

    public List<SequenceDocument.Alphabet> getAlphabets() {
        return constraints.alphabets;
    }

    public List<Utils.Platform> getPlatforms() {
        return constraints.platforms;
    }

    public String getCategory() {
        return constraints.category;
    }

    public static class StringOptionWrapper extends WrapperOption<String> {
        StringOptionWrapper(String name, String label, String description, String defaultValue, OptionConstraints constraints) {
            super(name, label, description, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.StringOption option = options.addStringOption(getName(), getLabel(), getDefaultValue());
            option.setDescription(getDescription());
        }
    }

    public static class MultiLineStringOptionWrapper extends WrapperOption<String> {
        MultiLineStringOptionWrapper(String name, String label, String description, String defaultValue, OptionConstraints constraints) {
            super(name, label, description, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.MultipleLineStringOption option = options.addMultipleLineStringOption(getName(), getLabel(), getDefaultValue(), 5, false);
            // Stretches the text area across the available width.
            option.setFillHorizontalSpace(true);
            option.setDescription(getDescription());
        }
    }

    public static class PasswordOptionWrapper extends WrapperOption<String> {
        PasswordOptionWrapper(String name, String label, String description, String defaultValue, OptionConstraints constraints) {
            super(name, label, description, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            // Built directly and handed to the holder through addCustomOption. Its default and
            // description are set on the instance itself.
            PasswordOption option = new PasswordOption(getName(), getLabel(), true);
            option.setDefaultValue(getDefaultValue());
            options.addCustomOption(option);
            option.setDescription(getDescription());
        }
    }

    public static class LabelOptionWrapper extends WrapperOption<String> {
        LabelOptionWrapper(String name, String labelText, OptionConstraints constraints) {
            super(name, labelText, "", "", constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.Option option = options.addLabel(getLabel());
            option.setFillHorizontalSpace(true);
            option.setSpanningComponent(true);
            // Takes the name the holder generated for the label. After this call, getName,
            // toString, equals and hashCode use that name instead of the one passed in.
            this.name = option.getName();
        }
    }

    static class IntegerOptionWrapper extends WrapperOption<Integer> {
        private final int minValue;
        private final int maxValue;

        /**
         * Bounds are kept so addToOptions can pass them with the default to the integer option.
         */
        IntegerOptionWrapper(String name, String label, String description, Integer defaultValue, int min, int max, OptionConstraints constraints) {

            super(name, label, description, defaultValue, constraints);
            minValue = min;
            maxValue = max;
        }

        public int getMinimum() {
            return minValue;
        }

        public int getMaximum() {
            return maxValue;
        }

        @Override
        void addToOptions(Options options) {
            Options.IntegerOption i = options.addIntegerOption(getName(), getLabel(), getDefaultValue(), getMinimum(), getMaximum());
            i.setDescription(getDescription());
        }
    }

    static class DoubleOptionWrapper extends WrapperOption<Double> {

        private final double minValue;
        private final double maxValue;

        /**
         * Bounds are kept so addToOptions can pass them with the default to the double option.
         */
        DoubleOptionWrapper(String name, String label, String description, Double defaultValue, double min, double max, OptionConstraints constraints) {
            super(name, label, description, defaultValue, constraints);
            minValue = min;
            maxValue = max;
        }

        public double getMinimum() {
            return minValue;
        }

        public double getMaximum() {
            return maxValue;
        }

        @Override
        void addToOptions(Options options) {
            Options.DoubleOption d = options.addDoubleOption(getName(), getLabel(), getDefaultValue(), getMinimum(), getMaximum());
            d.setDescription(getDescription());
        }
    }

    static class BooleanOptionWrapper extends WrapperOption<Boolean> {
        BooleanOptionWrapper(String name, String label, String description, Boolean defaultValue, OptionConstraints constraints) {
            super(name, label, description, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.BooleanOption b = options.addBooleanOption(getName(), getLabel(), getDefaultValue());
            b.setDescription(getDescription());
        }
    }

    static abstract class ChoiceOptionWrapper extends WrapperOption<Options.OptionValue> {
        /**
         * Shared base for combo-box and radio options, holding the allowed values. The list
         * reference is stored as given.
         */
        ChoiceOptionWrapper(String name, String label, String description, Options.OptionValue defaultValue, List<Options.OptionValue> choices, OptionConstraints constraints) {
            super(name, label, description, defaultValue, constraints);
            this.choices = choices;
        }

        private List<Options.OptionValue> choices;

        public List<Options.OptionValue> getChoices() {
            return choices;
        }
    }

    static class ComboBoxOptionWrapper extends ChoiceOptionWrapper {
        ComboBoxOptionWrapper(String name, String label, String description, Options.OptionValue defaultValue, List<Options.OptionValue> choices, OptionConstraints constraints) {
            super(name, label, description, defaultValue, choices, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.ComboBoxOption option = options.addComboBoxOption(getName(), getLabel(), getChoices(), getDefaultValue());
            option.setDescription(getDescription());
        }
    }

    static class RadioOptionWrapper extends ChoiceOptionWrapper {
        RadioOptionWrapper(String name, String label, String description, Options.OptionValue defaultValue, List<Options.OptionValue> choices, OptionConstraints constraints) {
            super(name, label, description, defaultValue, choices, constraints);
        }

        @Override
        void addToOptions(Options options) {
            // Radio buttons are laid out vertically.
            Options.RadioOption option = options.addRadioOption(getName(), getLabel(), getChoices(), getDefaultValue(), Options.Alignment.VERTICAL_ALIGN);
            option.setDescription(getDescription());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than comparing classes, and ignores choices and numeric bounds. A
        // combo option and a radio option with the same five fields are therefore equal.
        if (!(o instanceof WrapperOption)) return false;

        WrapperOption that = (WrapperOption) o;

        if (constraints != null ? !constraints.equals(that.constraints) : that.constraints != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (defaultValue != null ? !defaultValue.equals(that.defaultValue) : that.defaultValue != null) {
            return false;
        }
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the usual multiplier of 31, so equal
        // options get equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        result = 31 * result + (constraints != null ? constraints.hashCode() : 0);
        return result;
    }
}
