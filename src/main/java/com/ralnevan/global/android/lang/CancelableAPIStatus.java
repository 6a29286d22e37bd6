package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The result of a call that the user may cancel.
 */
@PublicAPI
public enum CancelableAPIStatus {
    success, cancel, error
}
