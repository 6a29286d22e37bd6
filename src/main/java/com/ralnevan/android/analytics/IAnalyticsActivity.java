package com.ralnevan.android.analytics;

/**
 * Reports analytics events for one screen of the game, in step with its lifecycle.
 */
public interface IAnalyticsActivity {

	void onStart();

	void onStop();

	void onPause();

	void onResume();

	void report(IAnalyticsEvent event) throws IEventReporter.EventReportException;
}
