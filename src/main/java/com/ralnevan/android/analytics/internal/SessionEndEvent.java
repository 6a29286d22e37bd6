/*
 * Session end event with the id "SEN" and no payload; its time comes from BaseAnalyticsEvent when
 * the event is constructed.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonKey;

/**
 * Reported when a session closes.
 */
public final class SessionEndEvent extends BaseAnalyticsEvent {

	public SessionEndEvent() {
	}

	@Override
	@JsonKey(name = "evid")
	public final String getEventId() {
		return "SEN";
	}

	/**
	 * Returns a new empty payload on each call, since there is no data to carry.
	 */
	@Override
	public final IAnalyticsEvent.Payload getEventPayload() {
		return new IAnalyticsEvent.Payload() {};
	}
}
