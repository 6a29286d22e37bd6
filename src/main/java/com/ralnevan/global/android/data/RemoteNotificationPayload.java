/*
 * Builds a notification JSON in place: each setter writes straight into one object kept for the
 * payload's lifetime, and toJson returns that same object, so later calls still change what a
 * caller holds.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote notification to send to a user:
 * {"message","style","iconUrl","collapseKey","extras":{key: string value}}.
 */
@PublicAPI
public class RemoteNotificationPayload {

    private final JSONObject json = new JSONObject();
    private final JSONObject extras = new JSONObject();

    public RemoteNotificationPayload() {
        // Extras are linked in before any are added, so putExtra writes into the nested object
        // already inside the payload.
        put(json, "extras", extras);
    }

    public void setMessage(String message) {
        put(json, "message", message);
    }

    public void setStyle(String style) {
        put(json, "style", style);
    }

    public void setIconUrl(String iconUrl) {
        put(json, "iconUrl", iconUrl);
    }

    public void setCollapseKey(String collapseKey) {
        put(json, "collapseKey", collapseKey);
    }

    public void putExtra(String key, String value) {
        put(extras, key, value);
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * A null value removes the key in org.json, so setMessage(null) clears a message set earlier.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            // a null key is refused; there is nothing to store
        }
    }
}
