package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * A server message shown at most timesToDisplay times. How often each message (by id) was
 * shown is cached in SharedPreferences.
 */
@PublicAPI
public class SystemMessage implements QueueableMessage {

    private static final String PREFS = "ralnevan_system_messages";

    private final String id;
    private final String message;
    private final int timesToDisplay;

    private SystemMessage(String id, String message, int timesToDisplay) {
        this.id = id;
        this.message = message;
        this.timesToDisplay = timesToDisplay;
    }

    /**
     * Reads "id", "message" and "timesToDisplay" (1 when absent).
     */
    public static SystemMessage fromJSON(JSONObject json) {
        return new SystemMessage(json.optString("id", ""), json.optString("message", ""), json.optInt("timesToDisplay", 1));
    }

    public static long getMessageDisplayedCountFromCache(Context context, String id) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(id, 0);
    }

    /**
     * Adds one to this message's cached display count.
     */
    public void storeMessageDisplayedCountIntoCache(Context context) {
        synchronized (SystemMessage.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putLong(id, prefs.getLong(id, 0) + 1).commit();
        }
    }

    public String getId() {
        return id;
    }

    public int getTimesToDisplay() {
        return timesToDisplay;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
