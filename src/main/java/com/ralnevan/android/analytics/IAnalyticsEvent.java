package com.ralnevan.android.analytics;

/**
 * An analytics event. Its JSON is built from its @JsonKey members.
 */
public interface IAnalyticsEvent {

	/**
	 * Extra data carried with an event.
	 */
	interface Payload {
	}

	String getEventId();

	IAnalyticsEvent.Payload getEventPayload();
}
