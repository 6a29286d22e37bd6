package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stamps the logged-in user and the login time on each event.
 */
public final class LoginProcessor implements EventProcessor {

	final long startTime;

	final String userId;

	public LoginProcessor(long startTime, String userId) {
		this.startTime = startTime;
		this.userId = userId;
	}

	@Override
	public final void process(JSONObject event) throws JSONException {
		event.put("uid", this.userId);
		event.put("logints", this.startTime);
	}
}
