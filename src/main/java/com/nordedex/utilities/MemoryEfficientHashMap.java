/*
 * Despite the name, nothing is hashed: each lookup compares keys one by one, in insertion order.
 * Each new key or removal reallocates both arrays at their exact new length, so size is the array
 * length and every operation is linear. Keys and values stay index-aligned and of equal length,
 * and stored keys are non-null and distinct. The entry set is a live view whose iterator reads the
 * current array fields on each call.
 */
package com.nordedex.utilities;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map for the few values of one document: keys and values in two parallel arrays, searched in order, which needs
 * far less memory than a HashMap when there are many small maps. Null keys are not allowed.
 */
public class MemoryEfficientHashMap<K, V> extends AbstractMap<K, V> {
    private Object[] keys = new Object[0];
    private Object[] values = new Object[0];

    /**
     * The stored key's equals decides a match, which relies on no null key ever being stored.
     */
    private int indexOf(Object key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return keys.length;
    }

    public boolean containsKey(Object key) {
        // A null key gives false here and null from get and remove, rather than an exception.
        return key != null && indexOf(key) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = key == null ? -1 : indexOf(key);
        return index < 0 ? null : (V) values[index];
    }

    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        // Rejected because indexOf would call equals on a stored null.
        if (key == null) {
            throw new NullPointerException("null key");
        }
        int index = indexOf(key);
        if (index >= 0) {
            V old = (V) values[index];
            values[index] = value;
            return old;
        }
        // Growing by exactly one element means adding n keys copies both arrays n times.
        keys = Arrays.copyOf(keys, keys.length + 1);
        values = Arrays.copyOf(values, values.length + 1);
        keys[keys.length - 1] = key;
        values[values.length - 1] = value;
        return null;
    }

    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        int index = key == null ? -1 : indexOf(key);
        if (index < 0) {
            return null;
        }
        V old = (V) values[index];
        removeAt(index);
        return old;
    }

    /**
     * Example: keys [a, b, c] with index 1 copy a, then c shifted down one place, giving [a, c].
     */
    private void removeAt(int index) {
        Object[] newKeys = new Object[keys.length - 1];
        Object[] newValues = new Object[values.length - 1];
        System.arraycopy(keys, 0, newKeys, 0, index);
        System.arraycopy(values, 0, newValues, 0, index);
        System.arraycopy(keys, index + 1, newKeys, index, keys.length - index - 1);
        System.arraycopy(values, index + 1, newValues, index, values.length - index - 1);
        keys = newKeys;
        values = newValues;
    }

    /**
     * Existing iterators read the fields on each call, so after clearing they see an empty map.
     */
    public void clear() {
        keys = new Object[0];
        values = new Object[0];
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            public int size() {
                return keys.length;
            }

            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {
                    private int next = 0;
                    private boolean canRemove = false;

                    public boolean hasNext() {
                        return next < keys.length;
                    }

                    @SuppressWarnings("unchecked")
                    public Map.Entry<K, V> next() {
                        if (next >= keys.length) {
                            throw new NoSuchElementException();
                        }
                        final int index = next++;
                        canRemove = true;
                        // setValue writes through to the values slot captured when the entry was
                        // handed out, besides updating the entry's own copy.
                        return new SimpleEntry<K, V>((K) keys[index], (V) values[index]) {
                            public V setValue(V value) {
                                values[index] = value;
                                return super.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        if (!canRemove) {
                            throw new IllegalStateException();
                        }
                        canRemove = false;
                        // Stepping next back makes the element that slid into the removed slot the
                        // next one returned. Example: over [a, b, c], after next() returns b,
                        // remove deletes index 1, and the following next() returns c. Clearing
                        // canRemove forbids a second remove before next.
                        removeAt(--next);
                    }
                };
            }
        };
    }
}
