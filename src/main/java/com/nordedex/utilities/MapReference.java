package com.nordedex.utilities;

import java.lang.ref.SoftReference;

/**
 * A reference that holds its object strongly, for places that take a Reference but must not lose the object.
 */
public class MapReference<T> extends SoftReference<T> {
    private T referent;

    public MapReference(T referent) {
        super(referent);
        this.referent = referent;
    }

    public T get() {
        return referent;
    }

    public void clear() {
        referent = null;
        super.clear();
    }
}
