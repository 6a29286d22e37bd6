/*
 * Wraps a reward campaign's JSON: the codes array is parsed once into RewardCampaignCode objects
 * at construction, while the uid and the tunnel text are read from the stored JSON on each call.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An active reward campaign: {"uid", "codes":[{"channel","code","marketingCopy"}]}.
 */
@PublicAPI
public class RewardCampaign {

    private final JSONObject json;
    private final List<RewardCampaignCode> codes = new ArrayList<RewardCampaignCode>();

    public RewardCampaign(JSONObject json) {
        this.json = json;
        JSONArray array = json.optJSONArray("codes");
        // A missing "codes" array, or entries that are not objects, are skipped, leaving the list
        // empty or shorter instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject code = array.optJSONObject(i);
            if (code != null) {
                codes.add(new RewardCampaignCode(code));
            }
        }
    }

    public String getUid() {
        return json.optString("uid", null);
    }

    public List<RewardCampaignCode> getCodes() {
        return codes;
    }

    /**
     * @return the campaign's JSON as text
     */
    public String toJsonStringForTunnel() {
        return json.toString();
    }
}
