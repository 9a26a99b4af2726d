package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;

import javax.swing.*;
import java.awt.*;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input part of a search panel: subclasses supply the query entered. This base makes the inputs of
 * a service's extended search options (a check box for a true/false option, a type chooser for the
 * search type option, a text field otherwise) and reads their values back.
 */
public abstract class QueryInputComponent extends JPanel {
    public static final BigIconComboBox.BigIconComboItem TEXT_ITEM = new BigIconComboBox.BigIconComboItem("Text", null, "text");
    public static final BigIconComboBox.BigIconComboItem NUCLEOTIDE_ITEM = new BigIconComboBox.BigIconComboItem("Nucleotide", null, "nucleotide");
    public static final BigIconComboBox.BigIconComboItem PROTEIN_ITEM = new BigIconComboBox.BigIconComboItem("Protein", null, "protein");
    private static final BigIconComboBox.BigIconComboItem[] SEARCH_TYPES = {TEXT_ITEM, NUCLEOTIDE_ITEM, PROTEIN_ITEM};

    /** An extended search option and the component that edits it. */
    public static class ExtendedInput {
        private final ExtendedSearchOption option;
        private final JComponent component;

        public ExtendedInput(ExtendedSearchOption option, JComponent component) {
            this.option = option;
            this.component = component;
        }

        public ExtendedSearchOption getOption() {
            return option;
        }

        public JComponent getComponent() {
            return component;
        }
    }

    /** The inputs made by the last getExtendedComponents call, by option code. */
    protected final Map<String, JComponent> basicExtendedInputComponents = new LinkedHashMap<String, JComponent>();
    protected final Map<String, JComponent> advancedExtendedInputComponents = new LinkedHashMap<String, JComponent>();

    protected QueryInputComponent() {
        setOpaque(false);
        setLayout(new GridBagLayout());
    }

    public abstract Query getQuery();

    /**
     * Makes an input for each of the service's extended options (basic or advanced), set to the value
     * the query holds for it, or to the option's default.
     */
    protected ExtendedInput[] getExtendedComponents(DatabaseService service, boolean advanced, Query query) {
        Map<String, JComponent> components = advanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
        components.clear();
        ExtendedSearchOption[] options = service.getExtendedSearchOptions(advanced);
        if (options == null) {
            return new ExtendedInput[0];
        }
        Map<String, Object> values = query == null ? null : query.getExtendedOptionValues();
        ExtendedInput[] inputs = new ExtendedInput[options.length];
        for (int i = 0; i < options.length; i++) {
            ExtendedSearchOption option = options[i];
            Object value = values != null && values.containsKey(option.getCode()) ? values.get(option.getCode()) : option.getDefaultValue();
            JComponent component = createComponent(option, value);
            components.put(option.getCode(), component);
            inputs[i] = new ExtendedInput(option, component);
        }
        return inputs;
    }

    private static JComponent createComponent(ExtendedSearchOption option, Object value) {
        Object defaultValue = option.getDefaultValue();
        if (defaultValue instanceof Boolean) {
            JCheckBox box = new JCheckBox(option.getCode(), Boolean.TRUE.equals(value));
            box.setOpaque(false);
            return box;
        }
        if (defaultValue instanceof BigIconComboBox.BigIconComboItem) {
            BigIconComboBox combo = new BigIconComboBox(SEARCH_TYPES);
            combo.setSelectedItem(itemFor(value));
            return combo;
        }
        JTextField field = new JTextField(value == null ? "" : value.toString(), 8);
        field.setToolTipText(option.getCode());
        return field;
    }

    private static BigIconComboBox.BigIconComboItem itemFor(Object value) {
        for (BigIconComboBox.BigIconComboItem item : SEARCH_TYPES) {
            if (item.equals(value) || item.getValue().equals(value)) {
                return item;
            }
        }
        return TEXT_ITEM;
    }

    /** The values of the extended option inputs, by option code (the search type as its value string). */
    protected Map<String, Object> getExtendedOtionsValues(boolean advanced) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JComponent> entry : (advanced ? advancedExtendedInputComponents : basicExtendedInputComponents).entrySet()) {
            JComponent component = entry.getValue();
            Object value;
            if (component instanceof JCheckBox) {
                value = ((JCheckBox) component).isSelected();
            } else if (component instanceof BigIconComboBox) {
                value = ((BigIconComboBox) component).getSelectedComboItem().getValue();
            } else {
                value = ((JTextField) component).getText();
            }
            values.put(entry.getKey(), value);
        }
        return values;
    }
}
