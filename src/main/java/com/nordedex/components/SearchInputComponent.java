package com.nordedex.components;

import javax.swing.*;
import java.awt.*;
import java.awt.event.KeyListener;
import java.util.Date;

/**
 * The value input of a search condition row. Its kind follows the field searched: a text field, a
 * whole or decimal number field, a date, a range of two of these, or a choice among enumerated values.
 * getValue gives a String (text and single numbers, which the caller converts to the field's type),
 * a Date, a String for an enumerated choice, or a two-element array for a range.
 */
public class SearchInputComponent extends JPanel {
    public static final int DATE = 1;
    public static final int OTHER = 2;
    public static final int DATE_RANGE = 3;
    public static final int INTEGER = 6;
    public static final int NUMBER = 7;
    public static final int ENUMERATION = 9;
    public static final int TEXT = 13;
    public static final int INTEGER_RANGE = 14;
    public static final int NUMBER_RANGE = 15;

    private int kind;
    private JComponent selectedComponent;
    private JComponent first;
    private JComponent second;
    private final java.util.List<KeyListener> keyListeners = new java.util.ArrayList<KeyListener>();

    public SearchInputComponent(int kind) {
        super(new BorderLayout());
        setOpaque(false);
        setSelectedComponent(kind, null);
    }

    /** Switches to an input of the kind; enumerationValues are the choices of ENUMERATION. */
    public void setSelectedComponent(int kind, String[] enumerationValues) {
        this.kind = kind;
        removeAll();
        first = null;
        second = null;
        switch (kind) {
            case ENUMERATION:
                first = new JComboBox<String>(enumerationValues == null ? new String[0] : enumerationValues);
                selectedComponent = first;
                break;
            case DATE:
                first = createDateSpinner();
                selectedComponent = first;
                break;
            case DATE_RANGE:
                first = createDateSpinner();
                second = createDateSpinner();
                selectedComponent = pair(first, second);
                break;
            case INTEGER:
                first = numberField(true);
                selectedComponent = first;
                break;
            case NUMBER:
                first = numberField(false);
                selectedComponent = first;
                break;
            case INTEGER_RANGE:
                first = numberField(true);
                second = numberField(true);
                selectedComponent = pair(first, second);
                break;
            case NUMBER_RANGE:
                first = numberField(false);
                second = numberField(false);
                selectedComponent = pair(first, second);
                break;
            default:
                first = new JTextField(12);
                selectedComponent = first;
        }
        for (KeyListener listener : keyListeners) {
            addKeyListenerToInputs(listener);
        }
        add(selectedComponent, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    private static JSpinner createDateSpinner() {
        JSpinner spinner = new JSpinner(new SpinnerDateModel());
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
        return spinner;
    }

    private static JTextField numberField(boolean integer) {
        JTextField field = new JTextField(6);
        field.setDocument(integer ? NumericDocuments.createIntegerDocument() : NumericDocuments.createDoubleDocument());
        return field;
    }

    private static JComponent pair(JComponent a, JComponent b) {
        JPanel panel = new JPanel(new GridLayout(1, 0, 4, 0));
        panel.setOpaque(false);
        panel.add(a);
        panel.add(new JLabel("and", SwingConstants.CENTER));
        panel.add(b);
        return panel;
    }

    public JComponent getSelectedComponent() {
        return selectedComponent;
    }

    /** The value entered (see the class comment); the empty string when a text input is empty. */
    public Object getValue() {
        switch (kind) {
            case ENUMERATION:
                return ((JComboBox<?>) first).getSelectedItem();
            case DATE:
                return ((JSpinner) first).getValue();
            case DATE_RANGE:
                return new Date[]{(Date) ((JSpinner) first).getValue(), (Date) ((JSpinner) second).getValue()};
            case INTEGER_RANGE:
                return new Integer[]{Integer.parseInt(text(first)), Integer.parseInt(text(second))};
            case NUMBER_RANGE:
                return new Double[]{Double.parseDouble(text(first)), Double.parseDouble(text(second))};
            default:
                return text(first);
        }
    }

    private static String text(JComponent c) {
        return ((JTextField) c).getText().trim();
    }

    /** Shows the values of a query (one value, or two for a range). */
    public void setValue(Object[] values) {
        if (values == null || values.length == 0) {
            return;
        }
        setOne(first, values[0]);
        if (second != null && values.length > 1) {
            setOne(second, values[1]);
        }
    }

    private static void setOne(JComponent c, Object value) {
        if (value == null) {
            return;
        }
        if (c instanceof JSpinner && value instanceof Date) {
            ((JSpinner) c).setValue(value);
        } else if (c instanceof JComboBox) {
            ((JComboBox<?>) c).setSelectedItem(value.toString());
        } else if (c instanceof JTextField) {
            ((JTextField) c).setText(value.toString());
        }
    }

    /** Key listeners hear the typing in the inputs. */
    public synchronized void addKeyListener(KeyListener listener) {
        if (listener == null) {
            return;
        }
        keyListeners.add(listener);
        addKeyListenerToInputs(listener);
    }

    private void addKeyListenerToInputs(KeyListener listener) {
        for (JComponent c : new JComponent[]{first, second}) {
            if (c instanceof JSpinner) {
                ((JSpinner.DefaultEditor) ((JSpinner) c).getEditor()).getTextField().addKeyListener(listener);
            } else if (c != null) {
                c.addKeyListener(listener);
            }
        }
    }
}
