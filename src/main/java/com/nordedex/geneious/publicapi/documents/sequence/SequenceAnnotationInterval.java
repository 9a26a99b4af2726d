/*
 * Describes an inclusive range of sequence positions with a reading direction, normalised so that
 * the stored minimum is never above the maximum.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

/** A stretch of a sequence, 1-based and inclusive, with a reading direction. */
public final class SequenceAnnotationInterval {
    public enum Direction {
        leftToRight, rightToLeft, none
    }

    private final int from;
    private final int to;
    private final Direction direction;

    /** from > to means right to left. */
    public SequenceAnnotationInterval(int from, int to) {
        // (10, 3) gives minimum 3, maximum 10 and rightToLeft; (5, 5) gives leftToRight.
        // Direction.none can only come from the three-argument constructor.
        this(Math.min(from, to), Math.max(from, to), from <= to ? Direction.leftToRight : Direction.rightToLeft);
    }

    public SequenceAnnotationInterval(int minimumIndex, int maximumIndex, Direction direction) {
        // Unlike the two-argument form, this constructor does not swap reversed bounds; it throws
        // instead.
        if (minimumIndex > maximumIndex) {
            throw new IllegalArgumentException("minimum " + minimumIndex + " > maximum " + maximumIndex);
        }
        this.from = minimumIndex;
        this.to = maximumIndex;
        this.direction = direction;
    }

    public int getMinimumIndex() {
        return from;
    }

    public int getMaximumIndex() {
        return to;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getLength() {
        // Both ends count, so 3..10 has length 8.
        return to - from + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceAnnotationInterval)) return false;
        SequenceAnnotationInterval other = (SequenceAnnotationInterval) o;
        return from == other.from && to == other.to && direction == other.direction;
    }

    @Override
    public int hashCode() {
        // Leaves out the direction, which is allowed because equal intervals share both bounds.
        return from * 31 + to;
    }

    @Override
    public String toString() {
        return from + ".." + to + (direction == Direction.rightToLeft ? " (reverse)" : "");
    }
}
