package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game of the platform ("id", "name", "packageName"), and whether it is installed here.
 */
@PublicAPI
public class Game {

    private final JSONObject json;

    public Game(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getPackageName() {
        return json.optString("packageName", null);
    }

    public void setInstalled(boolean installed) {
        try {
            json.put("installed", installed);
        } catch (JSONException e) {
            // a boolean value: cannot happen
        }
    }

    public JSONObject toJson() {
        return json;
    }
}
