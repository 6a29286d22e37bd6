/*
 * Collects form fields in insertion order and renders them as one
 * application/x-www-form-urlencoded string, with each key and value encoded as UTF-8.
 */
package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields of a request body, sent form-encoded (application/x-www-form-urlencoded).
 */
public class RequestParams {

    /**
     * A LinkedHashMap keeps first-insertion order; putting an existing key again replaces its
     * value but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * @return the fields form-encoded, in the order they were put: {@code k1=v1&k2=v2}
     */
    @Override
    public String toString() {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            // URLEncoder turns a space into a plus sign, so fields a=1 and b="x y" render as
            // a=1&b=x+y.
            encoded.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return encoded.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
