package com.nordedex.utilities.parsing.implementations;

/**
 * Characters to parse, read one at a time, with one mark to go back to.
 */
public interface ParserInput {
    /** The next character, consumed; -1 at the end. */
    int read();

    /** The next character without consuming it; -1 at the end. */
    int peek();

    /** Marks the current position (for reset) and returns it. */
    int mark();

    /** Goes back to the last mark (or the start). */
    void reset();
}
