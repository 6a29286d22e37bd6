/*
 * Returns a per-device id: the platform's ANDROID_ID when it is non-empty, otherwise a random UUID
 * that is generated once and kept in private SharedPreferences.
 */
package com.ralnevan.global.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device helpers.
 */
public final class DeviceUtils {

    private static final String PREFS = "ralnevan_device";
    private static final String KEY_ID = "device_id";

    private DeviceUtils() {
    }

    /**
     * @return the device's ANDROID_ID, else a random id kept in SharedPreferences, so it is stable
     */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_ID, null);
        // Only the first call without an ANDROID_ID creates an id; commit writes it synchronously,
        // and the synchronized method keeps two threads from storing different ids.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
