/*
 * Lazily builds one FacebookSession and hands that same instance to every caller; getInstance is
 * synchronized, so two concurrent first calls cannot build two.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * Holds the one FacebookSession, made on first use.
 */
@PrivateAPI
public final class FacebookSessionSingleton {

    private static FacebookSession instance;

    private FacebookSessionSingleton() {
    }

    public static synchronized FacebookSession getInstance() {
        if (instance == null) {
            instance = new FacebookSession();
        }
        return instance;
    }
}
