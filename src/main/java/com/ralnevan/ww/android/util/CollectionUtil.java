package com.ralnevan.ww.android.util;

import java.util.HashMap;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Pairs keys and values by index: [a,b] and [1,2] give {a=1, b=2}. A key without a value maps
     * to null; values without a key are dropped. Null lists count as empty.
     */
    public static HashMap<String, String> toMap(List<String> keys, List<String> values) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (keys == null) {
            return map;
        }
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), values != null && i < values.size() ? values.get(i) : null);
        }
        return map;
    }
}
