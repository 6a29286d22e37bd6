package com.ralnevan.ww.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralnevan.global.android.logging.Logger;

/**
 * A short message shown to the user as an Android toast. It may be built and shown from any
 * thread; the toast itself is always made and shown on the main looper.
 */
public class RalnevanToast {

    private static final String TAG = "RalnevanToast";

    private final Context context;

    private final String text;

    private RalnevanToast(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    /**
     * The text of the string resource; an unknown id (0) gives an empty text, which is not shown.
     */
    public static RalnevanToast fromResource(Context context, int resId) {
        String text = null;
        if (context != null && resId != 0) {
            text = context.getString(resId);
        }
        return new RalnevanToast(context, text);
    }

    public static RalnevanToast fromText(Context context, String text) {
        return new RalnevanToast(context, text);
    }

    public String getText() {
        return text;
    }

    public void show() {
        if (context == null || text == null || text.length() == 0) {
            Logger.warn(TAG, "Nothing to show: " + (context == null ? "no context" : "no text"));
            return;
        }
        Runnable showToast = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
