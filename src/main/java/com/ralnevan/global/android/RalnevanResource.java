package com.ralnevan.global.android;

import android.content.Context;

import com.ralnevan.global.android.logging.Logger;

/**
 * String resources of the SDK, looked up by name in the package of the SDK context
 * ({@code Ralnevan.__private.getContext()}).
 */
public final class RalnevanResource {

    private static final String TAG = "RalnevanResource";

    private RalnevanResource() {
    }

    /**
     * @return the text of the string resource, or null when there is no SDK context or the id is 0
     */
    public static String getString(int resId) {
        Context context = Ralnevan.__private.getContext();
        if (context == null) {
            Logger.error(TAG, "getString - context is null. Please call Ralnevan.initialize first");
            return null;
        }
        if (resId == 0) {
            Logger.error(TAG, "getString - no such string resource");
            return null;
        }
        return context.getResources().getString(resId);
    }

    /**
     * @return the id of the string resource with this name, or 0 when there is none (or no SDK context)
     */
    public static int getStringId(String name) {
        Context context = Ralnevan.__private.getContext();
        if (context == null) {
            Logger.error(TAG, "getStringId(" + name + ") - context is null. Please call Ralnevan.initialize first");
            return 0;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            Logger.warn(TAG, "No string resource named " + name);
        }
        return id;
    }
}
