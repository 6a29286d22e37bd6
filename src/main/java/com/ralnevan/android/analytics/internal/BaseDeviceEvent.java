/*
 * Base for events that carry device fields, serialized under their JsonKey names. The OS revision
 * and language are read from the running device when the event is constructed, and the payload is
 * an empty object.
 */
package com.ralnevan.android.analytics.internal;

import android.os.Build;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.JsonKey;

import java.util.Locale;

@ExposeAsObject
abstract public class BaseDeviceEvent extends BaseAnalyticsEvent {
	
	public BaseDeviceEvent() {
		// Prefixes the release string, giving for example "Android " followed by
		// Build.VERSION.RELEASE.
		this.osRevision  = "Android " + Build.VERSION.RELEASE;
		this.language = Locale.getDefault().getLanguage();
	}
	
	@JsonKey(name = "hwty")
	public final String hardwareType = Build.MODEL;

	/**
	 * Always the empty string for every device event.
	 */
	@JsonKey(name = "hwrev")
	public final String hardwareRevision = "";
	
	@JsonKey(name = "osrev")
	public final String osRevision;
	
	@JsonKey(name = "lang")
	public final String language;
	
	@Override
	public IAnalyticsEvent.Payload getEventPayload() {
		return new IAnalyticsEvent.Payload() {};
	}
}
