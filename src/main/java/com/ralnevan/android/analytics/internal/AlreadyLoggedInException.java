/*
 * Checked exception, carrying only a message, that IEventReporterSession.logIn declares it may
 * throw.
 */
package com.ralnevan.android.analytics.internal;

public class AlreadyLoggedInException extends Exception {
	private static final long serialVersionUID = 1L;

	public AlreadyLoggedInException(String message) {
		super(message);
	}
}
