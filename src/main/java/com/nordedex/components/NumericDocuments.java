package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import java.util.regex.Pattern;

/**
 * Text documents for fields that take numbers only: an edit that would leave text that is not
 * (the start of) a number is refused.
 */
public class NumericDocuments {
    private static final Pattern INTEGER_PREFIX = Pattern.compile("-?\\d*");
    private static final Pattern DOUBLE_PREFIX = Pattern.compile("-?\\d*\\.?\\d*([eE][-+]?\\d*)?");

    /** Whole numbers, optionally negative. */
    public static PlainDocument createIntegerDocument() {
        return new RestrictedDocument(INTEGER_PREFIX);
    }

    /** Decimal numbers, optionally negative, with an optional exponent. */
    public static PlainDocument createDoubleDocument() {
        return new RestrictedDocument(DOUBLE_PREFIX);
    }

    private static final class RestrictedDocument extends PlainDocument {
        private final Pattern allowed;

        RestrictedDocument(Pattern allowed) {
            this.allowed = allowed;
        }

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            String current = getText(0, getLength());
            String result = current.substring(0, offs) + str + current.substring(offs);
            if (allowed.matcher(result).matches()) {
                super.insertString(offs, str, a);
            }
        }

        public void remove(int offs, int len) throws BadLocationException {
            String current = getText(0, getLength());
            String result = current.substring(0, offs) + current.substring(offs + len);
            if (allowed.matcher(result).matches()) {
                super.remove(offs, len);
            }
        }
    }
}
