package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.logging.Logger;

/**
 * Receives RalnevanAlarm's broadcast and starts the service it names.
 */
public final class RalnevanAlarmReceiver extends BroadcastReceiver {
	static final String EXTRA_SERVICE = "com.ralnevan.global.android.alarm.SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String service = intent.getStringExtra(EXTRA_SERVICE);
		if (service == null) {
			Logger.warn("RalnevanAlarmReceiver", "No service to start");
			return;
		}
		try {
			context.startService(new Intent().setClassName(context, service));
		} catch (IllegalStateException e) {
			// The system refuses to start a service while the app is in the background.
			Logger.warn("RalnevanAlarmReceiver", "Could not start " + service, e);
		}
	}
}
