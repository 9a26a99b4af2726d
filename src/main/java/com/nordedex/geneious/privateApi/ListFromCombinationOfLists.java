/*
 * Presents several lists as one read-only list that runs through the first list, then the second,
 * and so on, without copying their elements.
 */
package com.nordedex.geneious.privateApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only view of several lists one after another.
 */
public class ListFromCombinationOfLists<T> extends AbstractList<T> {
    private final List<List<? extends T>> lists;

    /**
     * Only the outer list is copied, so later changes inside the inner lists still show through.
     */
    private ListFromCombinationOfLists(List<? extends List<? extends T>> lists) {
        this.lists = new ArrayList<List<? extends T>>(lists);
    }

    public static <T> ListFromCombinationOfLists<T> of(List<? extends List<? extends T>> lists) {
        return new ListFromCombinationOfLists<T>(lists);
    }

    @Override
    public T get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        // Subtracts list sizes until the index falls inside a list: with sizes 2, 0 and 3, index 3
        // leaves 1 after the first list, passes the empty one and returns the third list's element
        // 1.
        int remaining = index;
        for (List<? extends T> list : lists) {
            if (remaining < list.size()) {
                return list.get(remaining);
            }
            remaining -= list.size();
        }
        throw new IndexOutOfBoundsException(index + " of " + size());
    }

    @Override
    public int size() {
        int size = 0;
        for (List<? extends T> list : lists) {
            size += list.size();
        }
        return size;
    }
}
