package com.nordedex.utilities;

/**
 * A whole number field value that other value types extend (e.g. a count shown with a unit); searches treat it as
 * an integer.
 */
public class ExtendableInteger extends Number implements Comparable<ExtendableInteger> {
    private final int value;

    public ExtendableInteger(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public long longValue() {
        return value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(ExtendableInteger other) {
        return Integer.compare(value, other.value);
    }

    public boolean equals(Object o) {
        return o instanceof ExtendableInteger && ((ExtendableInteger) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
