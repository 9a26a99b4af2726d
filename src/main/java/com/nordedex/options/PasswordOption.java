package com.nordedex.options;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

/**
 * A text option whose value is typed hidden. Unless it is told to keep the value, the value is not written when the
 * options are saved.
 */
public class PasswordOption extends Options.Option<String, JPasswordField> {
    private final boolean keepValue;

    /**
     * @param keepValue whether the value is saved with the other option values
     */
    public PasswordOption(String name, String label, boolean keepValue) {
        super(name, label, "");
        this.keepValue = keepValue;
    }

    public String getPassword() {
        String value = getValue();
        return value == null ? "" : value;
    }

    @Override
    public String getValueFromString(String value) {
        return value;
    }

    @Override
    protected void valueToXML(Element element) {
        if (keepValue) {
            super.valueToXML(element);
        }
    }

    @Override
    protected void valueFromXML(Element element) {
        if (keepValue) {
            super.valueFromXML(element);
        }
    }

    @Override
    protected JPasswordField createComponent() {
        final JPasswordField field = new JPasswordField(15);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                setValueFromComponent(new String(field.getPassword()));
            }

            public void removeUpdate(DocumentEvent e) {
                setValueFromComponent(new String(field.getPassword()));
            }

            public void changedUpdate(DocumentEvent e) {
                setValueFromComponent(new String(field.getPassword()));
            }
        });
        return field;
    }

    @Override
    protected void setValueOnComponent(JPasswordField component, String value) {
        component.setText(value == null ? "" : value);
    }
}
