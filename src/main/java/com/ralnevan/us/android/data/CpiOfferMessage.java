/*
 * An immutable server message offering another game's install, built only through fromJSON; its
 * text is exposed through the QueueableMessage interface.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * An offer to install another game (cost per install).
 */
@PublicAPI
public class CpiOfferMessage implements QueueableMessage {

    private final String offerId;
    private final String message;

    private CpiOfferMessage(String offerId, String message) {
        this.offerId = offerId;
        this.message = message;
    }

    /**
     * Reads "offerId" and "message".
     */
    public static CpiOfferMessage fromJSON(JSONObject json) {
        // A missing key gives an empty string, so an absent field is never held as null.
        return new CpiOfferMessage(json.optString("offerId", ""), json.optString("message", ""));
    }

    public String getOfferId() {
        return offerId;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
