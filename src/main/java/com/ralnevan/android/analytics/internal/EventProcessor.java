package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a session's own data to each event before it is sent.
 */
public interface EventProcessor {

	void process(JSONObject event) throws JSONException;
}
