package com.telretec.vipwink.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map in insertion order whose entries can also be read by position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * With Integer keys, a primitive int argument picks this positional overload, not the lookup
     * by key.
     */
    public V get(int index) {
        return get(getKey(index));
    }

    /**
     * Each call copies the whole key set, so cost grows with the map's size. An index outside 0 to
     * size-1 throws IndexOutOfBoundsException.
     */
    public K getKey(int index) {
        return new ArrayList<K>(keySet()).get(index);
    }
}
