package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonKey;

/**
 * Base of the SDK's events. The event time is sent, since a failed post may be sent again later.
 */
public abstract class BaseAnalyticsEvent implements IAnalyticsEvent {

	@JsonKey(name = "evts")
	public final long time = System.currentTimeMillis();

	@Override
	public abstract String getEventId();

	@Override
	public abstract IAnalyticsEvent.Payload getEventPayload();
}
