package com.nordedex.core.documents;

/** A field value could not be converted to or from XML. */
public class XMLConversionException extends Exception {
    public XMLConversionException(String message) {
        super(message);
    }

    public XMLConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
