package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * A leaderboard of a game (id, title, unit, score format, ...).
 */
@PublicAPI
public class GameLeaderboard {

    private final JSONObject json;

    public GameLeaderboard(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public JSONObject toJson() {
        return json;
    }
}
