package com.nordedex.utilities.parsing;

/**
 * Text could not be parsed; the message says why.
 */
public class ParsingFailedException extends Exception {
    public ParsingFailedException(String message) {
        super(message);
    }
}
