/*
 * Adds no state to MBUUser; fromJson only calls the constructor, which passes the JSON straight to
 * MBUUser.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * A user handed to the profile screen.
 */
@PublicAPI
public class MBUParcelableUser extends MBUUser {

    public MBUParcelableUser(JSONObject json) {
        super(json);
    }

    public static MBUParcelableUser fromJson(JSONObject json) {
        return new MBUParcelableUser(json);
    }
}
