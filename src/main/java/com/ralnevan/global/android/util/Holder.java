package com.ralnevan.global.android.util;

/**
 * A mutable box, so that an anonymous callback can see a value set later.
 */
public class Holder<T> {

    public T value;

    public Holder(T value) {
        this.value = value;
    }
}
