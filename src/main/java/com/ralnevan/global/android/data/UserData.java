package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * The user data that a social account (Facebook) sign-in gives.
 */
@PublicAPI
public class UserData {

    private final JSONObject json;

    public UserData(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
