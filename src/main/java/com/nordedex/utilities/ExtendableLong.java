/*
 * An immutable long wrapper that other value types subclass, where equality, hashing and ordering
 * use only the stored value.
 */
package com.nordedex.utilities;

/**
 * A long whole number field value that other value types extend; searches treat it as an integer.
 */
public class ExtendableLong extends Number implements Comparable<ExtendableLong> {
    private final long value;

    public ExtendableLong(long value) {
        this.value = value;
    }

    public int intValue() {
        // Narrowing keeps the low 32 bits, e.g. 4294967301 (2^32 + 5) gives 5.
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    public float floatValue() {
        // Values above 2^24 in magnitude may lose precision as a float.
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(ExtendableLong other) {
        return Long.compare(value, other.value);
    }

    public boolean equals(Object o) {
        return o instanceof ExtendableLong && ((ExtendableLong) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return Long.toString(value);
    }
}
