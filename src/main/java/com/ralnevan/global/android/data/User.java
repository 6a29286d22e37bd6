/*
 * Holds a user's id and nickname, read from JSON and written back by toJson.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform user. The id is numeric text.
 */
@PublicAPI
public class User {

    protected String id;
    protected String nickname;

    public User() {
    }

    /**
     * Reads "id" and "nickname".
     */
    public User(JSONObject json) {
        // optString with a null fallback leaves an absent key null rather than empty.
        id = json.optString("id", null);
        nickname = json.optString("nickname", null);
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null field removes the key, so toJson leaves it out.
            json.put("id", id);
            json.put("nickname", nickname);
        } catch (JSONException e) {
            // string keys: cannot happen
        }
        return json;
    }
}
