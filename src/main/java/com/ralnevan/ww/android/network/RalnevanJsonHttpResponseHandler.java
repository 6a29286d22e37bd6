package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the answer of {@link Connection#send}, on the main looper.
 */
public abstract class RalnevanJsonHttpResponseHandler {

    /**
     * A successful answer holding a JSON object (an empty answer gives an empty object).
     */
    public abstract void onSuccess(JSONObject json);

    /**
     * An error: a ServerError for an HTTP status of 400 or more (body: the answer, if it is a JSON
     * object), or an SDK error.
     */
    public abstract void onError(Error error, JSONObject body);

    /**
     * A successful answer holding a JSON array. Unless overridden this is
     * SERVER_UNEXPECTED_RESPONSE.
     */
    public void onSuccess(JSONArray json) {
        onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
    }

    /**
     * The server could not be reached. Unless overridden this is NETWORK_UNAVAILABLE.
     */
    public void onFailure(Throwable cause, String content) {
        onError(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
    }
}
