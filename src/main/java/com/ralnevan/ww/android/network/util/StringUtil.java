package com.ralnevan.ww.android.network.util;

import java.util.List;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Joins with commas: [a,b,c] gives "a,b,c". A null list gives "".
     */
    public static String join(List<String> parts) {
        StringBuilder joined = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(part);
            }
        }
        return joined.toString();
    }
}
