/*
 * Device event carrying a web view URL under "evpl.webviewurl" with the fixed event id "SST";
 * EventReporterSession reports one when each session is created.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.JsonKey;

@ExposeAsObject
public final class WebViewUrlEvent extends BaseDeviceEvent {
	
	public WebViewUrlEvent(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}
	
	@JsonKey(name = "evpl.webviewurl")
	public final String webViewUrl;
	
	@Override
	@JsonKey(name = "evid")
	public final String getEventId() {
		return "SST";
	}
}
