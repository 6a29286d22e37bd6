package com.ralnevan.ww.android.network;

/**
 * Listener for a call whose answer the caller does not inspect.
 */
public interface ResponseListener {
}
