/*
 * Wraps an E-value as a double and compares, orders and hashes it with Double.compare, so
 * compareTo, equals and hashCode agree even for NaN and -0.0; valueOf trims the text before
 * parsing it.
 */
package com.nordedex.geneious.publicapi.implementations;

/** The expected number of chance matches at least as good as a found match: smaller is better. */
public final class EValue implements Comparable<EValue> {
    private final double value;

    public EValue(double value) {
        this.value = value;
    }

    public static EValue valueOf(String text) {
        return new EValue(Double.parseDouble(text.trim()));
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(EValue other) {
        return Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EValue && Double.compare(value, ((EValue) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        // Zero prints as "0". Values below 0.001, including all negatives, or from 1000 up use
        // two-decimal scientific form, e.g. 2.5e-7 gives "2.50e-07". Others get three significant
        // digits, e.g. 0.5 gives "0.500".
        return value == 0 ? "0" : value < 0.001 || value >= 1000 ? String.format("%.2e", value) : String.format("%.3g", value);
    }
}
