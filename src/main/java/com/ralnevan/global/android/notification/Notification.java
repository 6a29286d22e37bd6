package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification posted through the {@link NotificationCenter}. Observers subscribe to its name.
 */
@PublicAPI
public class Notification {

    private final String name;

    protected Notification(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            // a string key and value: cannot happen
        }
        return json;
    }
}
