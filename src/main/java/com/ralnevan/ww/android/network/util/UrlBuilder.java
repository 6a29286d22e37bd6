package com.ralnevan.ww.android.network.util;

/**
 * Absolute URLs of social calls, built on the environment (the social server URL). The app key
 * travels in the X-App-Key header.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String usersUrl(String environment, String appKey) {
        return environment + "/users";
    }

    public static String variantsUrl(String environment, String appKey) {
        return environment + "/variants/@app";
    }
}
