/*
 * Defines the SDK's error codes as public static int constants and attaches texts to them at run
 * time: Init walks the constants by reflection, looks up one string resource per name and caches
 * the text by code, and getDescription serves that cache to Error. Until Init runs, or for a code
 * without a resource, it returns null.
 */
package com.ralnevan.global.android.lang;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's error codes. Server codes (below 1000) pass through {@link ServerError}.
 */
@PublicAPI
public final class ErrorMap {

    public static final int BAD_REQUEST = 1000;
    public static final int COMMON_APIINVALID_SESSION = 1001;
    public static final int COMMON_APIMETHOD_INVALID_ARGUMENT = 1002;
    public static final int COMMON_APIMETHOD_NOT_SUPPORTED = 1003;
    public static final int GAME_NOT_OPENED_IN_MARKET = 1004;
    public static final int INVALID_CONFIGURATION = 1005;
    public static final int INVALID_DATA = 1006;
    public static final int LOGINREG_ALREADY_IN_FLIGHT = 1007;
    public static final int LOGINREG_LOGIN_CANCELLED = 1008;
    public static final int LOGINREG_NAME_TAKEN = 1009;
    public static final int MISSING_DATA = 1010;
    public static final int NETWORK_UNAVAILABLE = 1011;
    public static final int NO_CONSUMER_KEY = 1012;
    public static final int RALNEVAN_NOT_INITIALIZED = 1013;
    public static final int SERVER_UNEXPECTED_RESPONSE = 1014;
    public static final int UI_ACTIVITY_ALREADY_SHOWING = 1015;

    /** code → description, filled by Init */
    private static final Map<Integer, String> descriptions = new ConcurrentHashMap<Integer, String>();

    private ErrorMap() {
    }

    /**
     * Loads each code's description from the string resource "ralnevan_error_" + the code's
     * name in lower case. A null context loads nothing.
     */
    public static void Init(Context context) {
        if (context == null) {
            return;
        }
        for (Field field : ErrorMap.class.getFields()) {
            // Only static int fields are read, so getInt(null) below applies to each one.
            if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // For example LOGINREG_NAME_TAKEN looks up "ralnevan_error_loginreg_name_taken";
            // Locale.US keeps the lower-casing independent of the device locale.
            String name = "ralnevan_error_" + field.getName().toLowerCase(Locale.US);
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists; that code then keeps no
            // description.
            if (id != 0) {
                try {
                    // A later Init overwrites the texts it finds and keeps the others.
                    descriptions.put(field.getInt(null), context.getString(id));
                } catch (IllegalAccessException e) {
                    // public fields: cannot happen
                }
            }
        }
    }

    static String getDescription(int code) {
        return descriptions.get(code);
    }
}
