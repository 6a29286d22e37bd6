package com.ralnevan.global.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralnevan.global.android.logging.Logger;

/**
 * Schedules a broadcast to a receiver (RalnevanAlarmReceiver) that starts a service. Scheduling
 * again replaces the earlier alarm.
 */
public final class RalnevanAlarm {
	private final String receiverClassName;
	private final String serviceClassName;

	public RalnevanAlarm(String receiverClassName, String serviceClassName) {
		this.receiverClassName = receiverClassName;
		this.serviceClassName = serviceClassName;
	}

	/**
	 * @param context        The application context.
	 * @param intervalMillis The time to the first broadcast, and between broadcasts.
	 * @param repeating      true for a broadcast every intervalMillis, false for one broadcast.
	 */
	public void initialize(Context context, int intervalMillis, boolean repeating) {
		Intent intent = new Intent();
		intent.setClassName(context, this.receiverClassName);
		intent.putExtra(RalnevanAlarmReceiver.EXTRA_SERVICE, this.serviceClassName);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long first = SystemClock.elapsedRealtime() + intervalMillis;
		if (repeating) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, first, intervalMillis, pending);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, first, pending);
		}
		Logger.debug("RalnevanAlarm", "Alarm for " + this.serviceClassName + " every " + intervalMillis + " ms");
	}
}
