package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * A user's score on a leaderboard (userId, value, displayValue, rank, updated).
 */
@PublicAPI
public class Score {

    private final JSONObject json;

    public Score(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
