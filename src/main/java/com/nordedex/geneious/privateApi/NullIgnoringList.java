/*
 * Keeps a list free of nulls on top of an ArrayList: the constructor copies only non-null values,
 * and add(int, T) drops a null silently. The inherited add(T) goes through add(int, T), so it
 * skips nulls too.
 */
package com.nordedex.geneious.privateApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that leaves out nulls: those in the collection it is made from, and those added later.
 */
public class NullIgnoringList<T> extends AbstractList<T> {
    private final List<T> elements = new ArrayList<T>();

    public NullIgnoringList() {
    }

    public NullIgnoringList(Collection<? extends T> values) {
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    elements.add(value);
                }
            }
        }
    }

    @Override
    public T get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int index, T element) {
        if (element != null) {
            elements.add(index, element);
        }
    }

    @Override
    public T set(int index, T element) {
        // A null set removes the element instead, so later indexes shift down by one; the removed
        // value is returned as the old one.
        if (element == null) {
            return elements.remove(index);
        }
        return elements.set(index, element);
    }

    @Override
    public T remove(int index) {
        return elements.remove(index);
    }
}
