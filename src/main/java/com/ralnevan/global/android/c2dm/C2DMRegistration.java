package com.ralnevan.global.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralnevan.global.android.logging.Logger;

/**
 * Registers the app for C2DM push messages by sending the REGISTER intent to the Google services
 * framework, as Ralnevan does at start. Only apps that hold the C2DM receive permission register.
 */
public final class C2DMRegistration {

    private static final String TAG = "C2DMRegistration";

    static final String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";

    static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

    static final String SERVICE_PACKAGE = "com.google.android.gsf";

    static final String SENDER_ID = "YOUR_C2DM_SENDER_ID";

    private C2DMRegistration() {
    }

    /**
     * Returns without sending when there is no context or the permission is missing; both are
     * logged. A device without the push service is logged as well.
     */
    public static void register(Context context) {
        if (context == null) {
            Logger.error(TAG, "register - context is null. Please call Ralnevan.initialize first");
            return;
        }
        if (context.getPackageManager().checkPermission(RECEIVE_PERMISSION, context.getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            Logger.error(TAG, "Expected to have permission " + RECEIVE_PERMISSION);
            return;
        }

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent registrationIntent = new Intent(REGISTER_ACTION);
        registrationIntent.setPackage(SERVICE_PACKAGE);
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), flags));
        registrationIntent.putExtra("sender", SENDER_ID);
        try {
            if (context.startService(registrationIntent) == null) {
                Logger.warn(TAG, "No push registration service on this device");
            } else {
                Logger.debug(TAG, "Started registration intent");
            }
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Push registration could not be started", e);
        }
    }
}
