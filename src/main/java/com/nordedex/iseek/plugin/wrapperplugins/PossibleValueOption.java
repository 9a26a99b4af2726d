/*
 * Option whose value is an editable, ordered list of possible values, each with a command-line
 * name, a display label and a description. buildPanel gives the internal values list to an
 * ordering panel, and its add, edit and remove handlers each build a new list and pass it to
 * setValue. setValueOnComponent goes through applyValues, which refills that same list in place
 * and tells the panel its contents changed. showEditDialog collects and validates one entry, and
 * toOptionValues and setOptionValues convert between this list and plain option values.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class PossibleValueOption extends Options.Option<List<PossibleValue>, EditableObjectOrderingPanel> {
    /**
     * The panel receives this list at construction and every handler reads it; because the field
     * is final, updates mutate it in place instead of replacing it.
     */
    private final List<PossibleValue> values;

    PossibleValueOption(String name, String label, List<PossibleValue> defaultValue) {
        super(name, label, defaultValue);
        // The default list is copied, so applyValues can clear and refill this list without
        // changing the caller's list.
        this.values = new ArrayList<PossibleValue>(defaultValue);
    }

    /**
     * The string is ignored, and the current internal list itself is returned.
     */
    public List<PossibleValue> parseValue(String valueToParse) {
        return values;
    }

    protected void applyValues(EditableObjectOrderingPanel component, List<PossibleValue> PossibleValues) {
        // Every caller in this class hands over a fresh list; passing values itself would empty it
        // before addAll could read it.
        values.clear();
        values.addAll(PossibleValues);
        component.contentsChanged();
    }

    protected EditableObjectOrderingPanel buildPanel() {
        EditableObjectOrderingPanel.AddHandler addItem = new EditableObjectOrderingPanel.AddHandler() {
            @Override
            public int add(int i) {
                // Returns the new row's index, or -1 when the dialog is cancelled or the input is
                // rejected. The value is inserted after row i: with rows [a, b] and i = 0 it lands
                // at index 1, giving [a, new, b], and i = -1 puts it at index 0.
                PossibleValue newValue = showEditDialog("Add Possible Value", null, values);
                if(newValue == null) {
                    return -1;
                }
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(values);
                newValues.add(i+1, newValue);
                setValue(newValues);
                return i+1;
            }
        };

        EditableObjectOrderingPanel.EditHandler editItem = new EditableObjectOrderingPanel.EditHandler() {
            @Override
            public boolean edit(int selectedRow, ActionEvent e) {
                // The edited row is passed as original so that the duplicate check does not reject
                // the entry for clashing with itself.
                PossibleValue newValue = showEditDialog("Edit possible value:", values.get(selectedRow), values);
                if(newValue == null) {
                    return false;
                }
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(values);
                newValues.set(selectedRow, newValue);
                setValue(newValues);
                return true;
            }
        };

        EditableObjectOrderingPanel.RemoveHandler  removeItem = new EditableObjectOrderingPanel.RemoveHandler () {
            public boolean remove(int row) {
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(values);
                // row is an int, so this removes by index, not by object.
                newValues.remove(row);
                setValue(newValues);
                return true;
            }
        };
        EditableObjectOrderingPanel editableObjectOrderingPanel = new EditableObjectOrderingPanel(values, 10, addItem, editItem, removeItem, true);
        // Whenever the ordering component reports a change, a copy of the current list is pushed
        // through setValue so the option's value follows what the panel holds.
        editableObjectOrderingPanel.getObjectOrderingComponent().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                setValue(new ArrayList<PossibleValue>(values));
            }
        });
        return editableObjectOrderingPanel;
    }

    /**
     * Returns null when the dialog is cancelled, when the name or label is empty, or when another
     * entry already uses the same name or label. Each rejection shows a message first. The
     * description may be empty.
     */
    private static PossibleValue showEditDialog(String title, PossibleValue original, List<PossibleValue> existing) {
        Options editOptions = new Options(PossibleValueOption.class);
        editOptions.addStringOption("name", "Command Line Text:", original == null ? "" : original.name, "Text appearing on command line");
        editOptions.addStringOption("label", "Nice name:", original == null ? "" : original.label, "Nice name for the user to see in options");
        editOptions.addStringOption("description", "Description:", original == null ? "" : original.description, "An optional more detailed description of the option");

        if(!Dialogs.showOptionsDialog(editOptions, title, false)) {
            return null;
        }
        String name = (String)editOptions.getValue("name");
        String label = (String)editOptions.getValue("label");
        String description = (String)editOptions.getValue("description");
        if(name.isEmpty()) {
            Dialogs.showMessageDialog("Name can't be empty");
            return null;
        }
        if(label.isEmpty()) {
            Dialogs.showMessageDialog("Label can't be empty");
            return null;
        }
        for (PossibleValue existingOption : existing) {
            // This is an identity comparison, so only the entry being edited is exempt; when
            // adding, original is null and every entry is checked.
            if(existingOption==original) {
                continue;
            }
            if(existingOption.name.equals(name)) {
                Dialogs.showMessageDialog("There is already an option called '" + name + "'");
                return null;
            }
            if(existingOption.label.equals(label)) {
                Dialogs.showMessageDialog("There is already an option with label '" + label + "'");
                return null;
            }
        }
        return new PossibleValue(name, label, description);
    }

    List<Options.OptionValue> toOptionValues() {
        // Lists.transform returns a lazy view, so each element access builds a new OptionValue,
        // and later changes to the value list show through.
        return Lists.transform(getValue(), new Function<PossibleValue, Options.OptionValue>() {
            @Override
            public Options.OptionValue apply(PossibleValue input) {
                return new Options.OptionValue(input.name, input.label, input.description);
            }
        });
    }

    public void setOptionValues(List<Options.OptionValue> optionValues) {
        // The transformed list is also a lazy view that converts on each access; applyValues
        // copies its elements into values.
        setValue(Lists.transform(optionValues, new Function<Options.OptionValue, PossibleValue>() {
            @Override
            public PossibleValue apply(Options.OptionValue input) {
                return new PossibleValue(input.getName(), input.getLabel(), input.getDescription());
            }
        }));
    }

    @Override
    protected EditableObjectOrderingPanel createComponent() {
        return buildPanel();
    }

    @Override
    protected void setValueOnComponent(EditableObjectOrderingPanel component, List<PossibleValue> value) {
        applyValues(component, value);
    }

    @Override
    public List<PossibleValue> getValueFromString(String value) {
        return parseValue(value);
    }
}
