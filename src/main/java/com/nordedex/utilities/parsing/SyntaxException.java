package com.nordedex.utilities.parsing;

/**
 * The text breaks the syntax at a position.
 */
public class SyntaxException extends ParsingFailedException {
    private final int position;

    public SyntaxException(String message, int position) {
        super(message + " at position " + position);
        this.position = position;
    }

}
