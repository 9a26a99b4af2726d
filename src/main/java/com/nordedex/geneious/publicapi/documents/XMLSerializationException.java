/*
 * Checked exception for failures when reading or writing XML, with the message, message-and-cause
 * and cause-only forms of Exception.
 */
package com.nordedex.geneious.publicapi.documents;

public class XMLSerializationException extends Exception {
    public XMLSerializationException(String message) {
        super(message);
    }

    public XMLSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLSerializationException(Throwable cause) {
        super(cause);
    }
}
