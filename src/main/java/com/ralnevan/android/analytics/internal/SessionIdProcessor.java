package com.ralnevan.android.analytics.internal;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a fresh session id and stamps it, with the session key, on each event.
 */
public final class SessionIdProcessor implements EventProcessor {

	final String sessionKey;

	final String sessionId;

	public SessionIdProcessor(String sessionKey) {
		this.sessionKey = sessionKey;
		this.sessionId = UUID.randomUUID().toString();
	}

	public final String getSessionId() {
		return this.sessionId;
	}

	@Override
	public final void process(JSONObject event) throws JSONException {
		event.put("sid", this.sessionId);
		event.put("skey", this.sessionKey);
	}
}
