package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The result of a screen that the user may dismiss. The web page sends the ordinal, so keep the order.
 */
@PublicAPI
public enum DismissableAPIStatus {
    success, dismiss, error
}
