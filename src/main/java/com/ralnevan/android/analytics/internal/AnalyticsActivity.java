/*
 * Ties an analytics reporting session to lifecycle callbacks. onResume asks the factory for a
 * session under the fixed session key, onPause closes the current one, and report forwards events
 * to it. All three lock on the instance, so reporting never interleaves with opening or closing.
 * onStart and onStop do nothing.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.logging.Logger;

public final class AnalyticsActivity implements IAnalyticsActivity {

	final String tag = "AnalyticsActivity";
	
	final String sessionKey;
	
	IEventReporterSession session;
	
	EventReporterSessionFactory sessionFactory;
	
	public AnalyticsActivity(String sessionKey, EventReporterSessionFactory sessionFactory) {
		this.sessionKey = sessionKey;
		this.sessionFactory = sessionFactory;
	}
	
	@Override
	public final void onStart() {

	}
	
	@Override
	public final void onStop() {
	
    }

    @Override
    public final void onPause() {
    		synchronized (this) {
	            try {        
	            	if(this.session != null)
	            		session.close();
	            } catch (Exception e) {
	                Logger.error(this.tag, "Error closing session", e);
	            }
            }
    }

    @Override
    public final void onResume() {
		synchronized (this) {
            try {
            	// If the factory throws, the assignment is skipped and the previous reference
            	// stays in place.
            	this.session = sessionFactory.createSession(this.sessionKey);	
            } catch (IEventReporter.EventReportException e) {
                Logger.error(this.tag, "Error creating session", e);
            }
		}
    }
		
	@Override
	public final void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
		synchronized (this) {
			// session is null until the first successful onResume. Events before that are logged
			// and dropped rather than thrown.
			if (this.session == null) {
				Logger.warn(this.tag, "Dropping analytics event, because onStart has not been called.");
				return;
			}
			
			this.session.report(event);
		}
	}
}
