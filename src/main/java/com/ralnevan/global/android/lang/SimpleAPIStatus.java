package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The result of a call that either succeeds or fails.
 */
@PublicAPI
public enum SimpleAPIStatus {
    success, error
}
