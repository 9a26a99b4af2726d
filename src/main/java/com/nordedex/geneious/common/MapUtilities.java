package com.nordedex.geneious.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** Small helpers for building maps. */
public class MapUtilities {
    private MapUtilities() {
    }

    public static <K, V> Map<K, V> mapOf(K key, V value) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        map.put(key, value);
        return map;
    }

    /** A new map with the entries of all the maps; a later map's entry wins. */
    @SafeVarargs
    public static <K, V> Map<K, V> merge(Map<K, V>... maps) {
        Map<K, V> merged = new LinkedHashMap<K, V>();
        for (Map<K, V> map : maps) {
            merged.putAll(map);
        }
        return merged;
    }
}
