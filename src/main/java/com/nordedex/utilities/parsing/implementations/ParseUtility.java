/*
 * Reads a string one character at a time by index, giving -1 past the end; mark records the
 * position and reset jumps back to it.
 */
package com.nordedex.utilities.parsing.implementations;

/**
 * Parser input over a string.
 */
public class ParseUtility implements ParserInput {
    private final String text;
    private int position = 0;
    /**
     * Starting at 0 makes a reset before any mark go back to the start.
     */
    private int mark = 0;

    public ParseUtility(String text) {
        this.text = text;
    }

    public int read() {
        return position < text.length() ? text.charAt(position++) : -1;
    }

    public int peek() {
        return position < text.length() ? text.charAt(position) : -1;
    }

    public int mark() {
        mark = position;
        return position;
    }

    public void reset() {
        position = mark;
    }
}
