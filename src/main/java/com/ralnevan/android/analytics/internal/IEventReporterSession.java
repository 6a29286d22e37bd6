package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;

/**
 * One analytics session: every event reported through it carries the session id.
 */
public interface IEventReporterSession extends AutoCloseable {

	String getSessionId();

	void logIn(long time, String userId) throws AlreadyLoggedInException;

	void flush();

	void report(IAnalyticsEvent event) throws IEventReporter.EventReportException;

	void reportJson(String jsonString) throws IEventReporter.EventReportException;

	/**
	 * Reports an event that carries only its id.
	 */
	default void reportEvent(String eventId) throws IEventReporter.EventReportException {
		this.report(new ErrorEvent(eventId));
	}

	@Override
	void close() throws Exception;

	boolean isActive();
}
