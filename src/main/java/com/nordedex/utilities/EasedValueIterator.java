package com.nordedex.utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The values of an eased animation from one value to another in a number of steps, the last being exactly the end
 * value.
 */
public class EasedValueIterator implements Iterator<Float> {
    private final float from;
    private final float to;
    private final EasedAnimator.EaseType easeType;
    private final int power;
    private final int steps;
    private int step = 0;

    /**
     * @param power the strength of the easing curve (1 is linear)
     * @param steps how many values are returned
     */
    public EasedValueIterator(float from, float to, EasedAnimator.EaseType easeType, int power, int steps) {
        this.from = from;
        this.to = to;
        this.easeType = easeType;
        this.power = power;
        this.steps = Math.max(1, steps);
    }

    public boolean hasNext() {
        return step < steps;
    }

    public Float next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        step++;
        double t = (double) step / steps;
        return (float) (from + (to - from) * easeType.ease(t, power));
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
