/*
 * Declares an empty public class with no fields or methods.
 */
package com.nordedex.geneious.publicapi.documents;

public class Author {
}
