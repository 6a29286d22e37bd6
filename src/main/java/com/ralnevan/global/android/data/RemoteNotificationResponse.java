package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * The server's answer to a sent remote notification.
 */
@PublicAPI
public class RemoteNotificationResponse {

    private final JSONObject json;

    public RemoteNotificationResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
