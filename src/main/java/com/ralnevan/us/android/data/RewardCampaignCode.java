/*
 * Holds one campaign code read from a JSON object: the share channel it applies to, the code
 * itself and its marketing text, all fixed at construction and exposed through getters.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * A campaign's code for one share channel ("global" for any).
 */
@PublicAPI
public class RewardCampaignCode {

    private final String channel;
    private final String code;
    private final String marketingCopy;

    /**
     * A missing key gives an empty string rather than null.
     */
    public RewardCampaignCode(JSONObject json) {
        channel = json.optString("channel", "");
        code = json.optString("code", "");
        marketingCopy = json.optString("marketingCopy", "");
    }

    public String getChannel() {
        return channel;
    }

    public String getCode() {
        return code;
    }

    public String getMarketingCopy() {
        return marketingCopy;
    }
}
