package com.nordedex.geneious.common.privateapi;

import com.google.common.base.Function;

import java.util.List;
import java.util.ListIterator;

/**
 * Finds an element in a list and gives an iterator placed on it, so it can be replaced or removed.
 */
public final class ListIteratorSearch {

    private ListIteratorSearch() {
    }

    /**
     * @return an iterator whose last returned element is the first element the predicate accepts, or null when none does
     */
    public static <T> ListIterator<T> findFirst(List<T> list, Function<T, Boolean> predicate) {
        ListIterator<T> iterator = list.listIterator();
        while (iterator.hasNext()) {
            if (Boolean.TRUE.equals(predicate.apply(iterator.next()))) {
                return iterator;
            }
        }
        return null;
    }
}
