/*
 * Keeps one process-wide list of analytics activities and passes each host lifecycle call to all
 * of them, in the order they were added.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the host activity's lifecycle to every analytics activity created by the SDK.
 */
public final class AnalyticsActivityManager {

	/**
	 * Created once when the class loads, so getInstance needs no locking.
	 */
	private static final AnalyticsActivityManager instance = new AnalyticsActivityManager();

	/**
	 * Each loop walks a snapshot of this copy-on-write list, so an add during a loop throws no
	 * ConcurrentModificationException, and the new activity is reached from the next call on.
	 */
	private final CopyOnWriteArrayList<IAnalyticsActivity> activities = new CopyOnWriteArrayList<IAnalyticsActivity>();

	private AnalyticsActivityManager() {
	}

	public static AnalyticsActivityManager getInstance() {
		return instance;
	}

	/**
	 * addIfAbsent ignores an activity the list already holds, so no activity gets a lifecycle call
	 * twice.
	 */
	public final void add(AnalyticsActivity activity) {
		this.activities.addIfAbsent(activity);
	}

	public final void pause() {
		for (IAnalyticsActivity activity : this.activities)
			activity.onPause();
	}

	public final void resume() {
		for (IAnalyticsActivity activity : this.activities)
			activity.onResume();
	}

	public final void stop() {
		for (IAnalyticsActivity activity : this.activities)
			activity.onStop();
	}

	/**
	 * Calls onStart, since the interface has no restart step.
	 */
	public final void restart() {
		for (IAnalyticsActivity activity : this.activities)
			activity.onStart();
	}
}
