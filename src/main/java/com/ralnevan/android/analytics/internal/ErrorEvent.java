/*
 * Event whose id is given at construction and serialized under "evid". Its "evpl.error" field is
 * always null and its payload is empty.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonKey;

public final class ErrorEvent extends BaseAnalyticsEvent {
	
	public ErrorEvent(String eventId) {
		this.eventId = eventId;
		this.error = null;
	}
	
	String eventId;
	
	@Override
	@JsonKey(name = "evid")
	public final String getEventId() {
		return this.eventId;
	}
	
	@JsonKey(name = "evpl.error")
	public final String error;
	
	@Override
	public final IAnalyticsEvent.Payload getEventPayload() {
		return new IAnalyticsEvent.Payload() {};
	}
}
