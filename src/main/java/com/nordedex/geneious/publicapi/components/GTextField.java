/*
 * Subclasses JTextField without adding behaviour; every constructor just forwards its arguments to
 * JTextField.
 */
package com.nordedex.geneious.publicapi.components;

import javax.swing.*;

/** The program's text field. */
public class GTextField extends JTextField {
    public GTextField() {
    }

    /**
     * columns sets the preferred width only; it does not limit the text's length.
     */
    public GTextField(int columns) {
        super(columns);
    }

    public GTextField(String text) {
        super(text);
    }

    public GTextField(String text, int columns) {
        super(text, columns);
    }
}
