package com.ralnevan.us.android.data;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform user with account details. Grade 1 is a guest, grade 2 an upgraded guest.
 */
@PublicAPI
public class MBUUser extends User {

    /** SharedPreferences of the guest account; written on guest registration */
    private static final String GUEST_PREFS = "ralnevan_guest";

    private String gamertag;
    private String email;
    private String password;
    private int grade;
    private boolean optIn;
    private boolean consent;

    public MBUUser() {
    }

    /**
     * Reads "id", "nickname", "gamertag", "email", "grade", "opt_in" and "consent".
     */
    public MBUUser(JSONObject json) {
        super(json);
        gamertag = json.optString("gamertag", null);
        email = json.optString("email", null);
        grade = json.optInt("grade");
        optIn = json.optBoolean("opt_in");
        consent = json.optBoolean("consent");
    }

    public static String getCachedUsername(Context context) {
        return context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE).getString("username", null);
    }

    public static String getCachedPassword(Context context) {
        return context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE).getString("password", null);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setGamertag(String gamertag) {
        this.gamertag = gamertag;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the password given to setPassword (for registration); never read from JSON or
     *         written to it
     */
    public String getPassword() {
        return password;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("gamertag", gamertag);
            json.put("email", email);
            json.put("grade", grade);
            json.put("opt_in", optIn);
            json.put("consent", consent);
        } catch (JSONException e) {
            // string keys: cannot happen
        }
        return json;
    }
}
