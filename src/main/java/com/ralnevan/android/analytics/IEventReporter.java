package com.ralnevan.android.analytics;

/**
 * Sends analytics events to the analytics server.
 */
public interface IEventReporter {

	public static class EventReportException extends Exception {
		private static final long serialVersionUID = 1L;

		public EventReportException(String message) {
			super(message);
		}

		public EventReportException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Sends again, off the calling thread, the events whose post failed.
	 */
	void retryFailedRequests() throws EventReportException;
}
