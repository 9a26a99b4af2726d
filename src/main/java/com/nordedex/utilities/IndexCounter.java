package com.nordedex.utilities;

/**
 * A counter handed out index by index: each getIndex returns the next one.
 */
public class IndexCounter {
    private int next;

    public IndexCounter(int first) {
        this.next = first;
    }

    /** The current index; the next call returns the one after it. */
    public synchronized int getIndex() {
        return next++;
    }
}
