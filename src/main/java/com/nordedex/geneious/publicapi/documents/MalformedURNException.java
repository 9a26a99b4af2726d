/*
 * A checked exception that carries only a message, with no cause.
 */
package com.nordedex.geneious.publicapi.documents;

public class MalformedURNException extends Exception {
    public MalformedURNException(String message) {
        super(message);
    }
}
