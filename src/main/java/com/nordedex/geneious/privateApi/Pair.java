/*
 * Holds two values, either of which may be null; pairs are equal when both items are equal by
 * Objects.equals, and hashCode hashes the same two items.
 */
package com.nordedex.geneious.privateApi;

import java.util.Objects;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
    private final A itemA;
    private final B itemB;

    public Pair(A itemA, B itemB) {
        this.itemA = itemA;
        this.itemB = itemB;
    }

    public A getItemA() {
        return itemA;
    }

    public B getItemB() {
        return itemB;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(itemA, ((Pair) o).itemA) && Objects.equals(itemB, ((Pair) o).itemB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemA, itemB);
    }

    @Override
    public String toString() {
        // A null item prints as "null", for example (1, null).
        return "(" + itemA + ", " + itemB + ")";
    }
}
