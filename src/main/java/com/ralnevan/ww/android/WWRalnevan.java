package com.ralnevan.ww.android;

import android.content.Context;

/**
 * Global holder of the app config, the shared session and the SDK context for the ww layer.
 */
public final class WWRalnevan {

    private static volatile AppConfig config;
    private static volatile Session session;
    private static volatile Context context;

    private WWRalnevan() {
    }

    public static void setConfig(AppConfig config) {
        WWRalnevan.config = config;
    }

    public static AppConfig getConfig() {
        return config;
    }

    public static void setSession(Session session) {
        WWRalnevan.session = session;
    }

    public static Session getSession() {
        return session;
    }

    public static void setContext(Context context) {
        WWRalnevan.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
