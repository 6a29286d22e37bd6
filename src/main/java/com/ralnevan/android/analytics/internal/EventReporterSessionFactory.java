package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates the analytics sessions of one app on one target server. All its sessions share one
 * background thread, which builds and posts their events in order, and one queue of events whose
 * post failed, which {@link #getReporter()} sends again.
 */
public final class EventReporterSessionFactory {

	public enum TargetServer {
		sandbox,
		staging,
		production
	}

	private final TargetServer target;
	private final String region;
	private final String appId;
	private final String appVersion;
	private final String sdkVersion;
	private final String deviceId;
	private final Context context;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public final Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "RalnevanAnalytics");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final ConcurrentLinkedQueue<String> failedEvents = new ConcurrentLinkedQueue<String>();

	// The user stamped on the sessions created from now on; null when no one is logged in.
	private String userId;
	private long loginTime;

	private final IEventReporter reporter = new IEventReporter() {
		@Override
		public final void retryFailedRequests() throws IEventReporter.EventReportException {
			EventReporterSessionFactory.this.createTransport().resendFailed();
		}
	};

	public EventReporterSessionFactory(TargetServer target,
			String region,
			String appId,
			String appVersion,
			String sdkVersion,
			String deviceId,
			Context context) {
		this.target = target;
		this.region = region;
		this.appId = appId;
		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		this.deviceId = deviceId;
		this.context = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private EventTransport createTransport() throws IEventReporter.EventReportException {
		return new EventTransport(this.target, this.region, this.appId, this.appVersion, this.sdkVersion,
				this.deviceId, this.context, this.executor, this.failedEvents);
	}

	/**
	 * Opens a session; it reports its start event at once. While a user is set, the session's
	 * events carry that user.
	 */
	public final IEventReporterSession createSession(String sessionKey) throws IEventReporter.EventReportException {
		EventTransport transport = this.createTransport();
		ArrayList<EventProcessor> processors = new ArrayList<EventProcessor>();

		String user;
		long time;
		synchronized (this) {
			user = this.userId;
			time = this.loginTime;
		}

		if (user != null)
			return new EventReporterSession(this.executor, transport, processors, time, user, sessionKey, null, this.context);
		return new EventReporterSession(this.executor, transport, processors, sessionKey, null, this.context);
	}

	/**
	 * Sets the user stamped on the sessions created from now on, with the time of this call as
	 * the login time. A null id clears the user.
	 */
	public final synchronized void setUser(Long userId, String nickname) {
		this.userId = userId != null ? String.valueOf(userId) : null;
		this.loginTime = System.currentTimeMillis();
	}

	public final synchronized void clearUser() {
		this.userId = null;
		this.loginTime = 0;
	}

	public final IEventReporter getReporter() {
		return this.reporter;
	}
}
