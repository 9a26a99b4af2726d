/*
 * Holds a percentage as a plain double and compares, orders and hashes it with Double.compare.
 * toString appends "%" and valueOf strips one trailing "%" before parsing, so the output of one is
 * read back by the other.
 */
package com.nordedex.geneious.publicapi.implementations;

/** A field value shown as a percentage, e.g. 52.5 shows as "52.5%". */
public final class Percentage implements Comparable<Percentage> {
    private final double value;

    public Percentage(double value) {
        this.value = value;
    }

    /** Reads the form toString writes, with or without the "%". */
    public static Percentage valueOf(String text) {
        text = text.trim();
        if (text.endsWith("%")) {
            text = text.substring(0, text.length() - 1);
        }
        return new Percentage(Double.parseDouble(text));
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(Percentage other) {
        return Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Percentage && Double.compare(value, ((Percentage) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        // Uses Java's double-to-string form, so 52.5 prints "52.5%", 50 prints "50.0%" and 0.0001
        // prints "1.0E-4%", which valueOf still parses.
        return value + "%";
    }
}
