/*
 * Share event with the id "SHR"; its channel, campaign and code are public @JsonKey fields, so
 * they reach the JSON beside the inherited time.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonKey;

/**
 * Reported when the player shares a reward campaign code.
 */
public final class ShareEvent extends BaseAnalyticsEvent {

	public ShareEvent(String channel, String campaignUid, String code) {
		this.channel = channel;
		this.campaignUid = campaignUid;
		this.code = code;
	}

	/**
	 * The three keys share the "evpl." prefix; the constructor sets each field once and does not
	 * check it, so any of them may be null.
	 */
	@JsonKey(name = "evpl.channel")
	public final String channel;

	@JsonKey(name = "evpl.campaign")
	public final String campaignUid;

	@JsonKey(name = "evpl.code")
	public final String code;

	@Override
	@JsonKey(name = "evid")
	public final String getEventId() {
		return "SHR";
	}

	/**
	 * The payload is empty because the share data travels in the annotated fields.
	 */
	@Override
	public final IAnalyticsEvent.Payload getEventPayload() {
		return new IAnalyticsEvent.Payload() {};
	}
}
