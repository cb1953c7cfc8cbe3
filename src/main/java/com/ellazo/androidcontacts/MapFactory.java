package com.ellazo.androidcontacts;

import java.util.HashMap;

/**
 * Factory for maps.
 */
public class MapFactory {

    /** Creates a new empty HashMap. */
    public static <K, V> HashMap<K, V> newMap() {
        // Every call returns a new mutable map; none is shared.
        return new HashMap<>();
    }
}
