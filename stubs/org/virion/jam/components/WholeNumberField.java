// Stand-in for WholeNumberField of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.components;

import javax.swing.*;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text field that accepts digits only; getValue clamps to the range given. */
public class WholeNumberField extends JTextField {
    private final int min;
    private final int max;

    public WholeNumberField(int min, int max) {
        this.min = min;
        this.max = max;
        setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str != null && str.chars().allMatch(Character::isDigit)) {
                    super.insertString(offs, str, a);
                }
            }
        });
    }

    public void setValue(int value) {
        setText(Integer.toString(value));
    }

    /** The value typed, clamped into [min, max]; min when the field is empty. */
    public Integer getValue() {
        int value;
        try {
            value = Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            value = min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
