package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Posts events to the analytics server of a target, one JSON event per request, on the
 * analytics executor. A post that fails (I/O error or HTTP status 400 and above) is kept in the
 * factory's queue of failed events, which {@link #resendFailed()} sends again.
 *
 * The server's base URL is the system property "ralnevan.&lt;target&gt;.analytics", else the
 * string resource "ralnevan_&lt;target&gt;_analytics_url"; events go to its "/events" path.
 */
public final class EventTransport {

	static final String TAG = "EventTransport";

	static final int TIMEOUT_MS = 15000;

	private final String endpoint;
	private final String region;
	private final String appId;
	private final String appVersion;
	private final String sdkVersion;
	private final String deviceId;
	private final ExecutorService executor;
	private final Queue<String> failedEvents;

	// active turns false as soon as close() is called; closed turns true once the events
	// handed over before close() have gone out, since the executor runs its tasks in order.
	private volatile boolean active = true;
	private volatile boolean closed = false;

	public EventTransport(EventReporterSessionFactory.TargetServer target,
			String region,
			String appId,
			String appVersion,
			String sdkVersion,
			String deviceId,
			Context context,
			ExecutorService executor,
			Queue<String> failedEvents) throws IEventReporter.EventReportException {
		String baseUrl = analyticsUrl(target, context);
		if (baseUrl == null || baseUrl.length() == 0)
			throw new IEventReporter.EventReportException("No analytics server URL for target " + target);

		this.endpoint = (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl) + "/events";
		this.region = region;
		this.appId = appId;
		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		this.deviceId = deviceId;
		this.executor = executor;
		this.failedEvents = failedEvents;
	}

	static String analyticsUrl(EventReporterSessionFactory.TargetServer target, Context context) {
		String url = System.getProperty("ralnevan." + target.name() + ".analytics");
		if (url != null && url.length() > 0)
			return url;

		try {
			int id = RalnevanResource.getStringId("ralnevan_" + target.name() + "_analytics_url");
			return id != 0 ? context.getString(id) : null;
		} catch (RuntimeException e) {
			Logger.warn(TAG, "Cannot read the analytics server URL", e);
			return null;
		}
	}

	public final void sendEvent(final String eventJson, ResponseListener listener) {
		if (eventJson == null || eventJson.length() == 0) {
			Logger.warn(TAG, "Empty event not sent");
			return;
		}
		if (this.closed) {
			Logger.warn(TAG, "Event dropped, the transport is closed: " + eventJson);
			return;
		}

		try {
			this.executor.execute(new Runnable() {
				@Override
				public final void run() {
					if (!EventTransport.this.post(eventJson))
						EventTransport.this.failedEvents.add(eventJson);
				}
			});
		} catch (RejectedExecutionException e) {
			Logger.warn(TAG, "Event not sent, kept for a retry", e);
			this.failedEvents.add(eventJson);
		}
	}

	/**
	 * Sends the failed events again, in order, on the analytics executor. The first event that
	 * fails again goes back to the queue with the ones not yet tried.
	 */
	final void resendFailed() throws IEventReporter.EventReportException {
		try {
			this.executor.execute(new Runnable() {
				@Override
				public final void run() {
					int count = EventTransport.this.failedEvents.size();
					Logger.info(TAG, "Sending " + count + " failed events again");
					for (int i = 0; i < count; i++) {
						String eventJson = EventTransport.this.failedEvents.poll();
						if (eventJson == null)
							return;
						if (!EventTransport.this.post(eventJson)) {
							EventTransport.this.failedEvents.add(eventJson);
							return;
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			throw new IEventReporter.EventReportException("Cannot send the failed events again", e);
		}
	}

	private boolean post(String eventJson) {
		HttpURLConnection connection = null;
		try {
			byte[] body = eventJson.getBytes(StandardCharsets.UTF_8);

			connection = (HttpURLConnection) new URL(this.endpoint).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setFixedLengthStreamingMode(body.length);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			setHeader(connection, "X-App-Key", this.appId);
			setHeader(connection, "X-App-Version", this.appVersion);
			setHeader(connection, "X-SDK-Version", this.sdkVersion);
			setHeader(connection, "X-Device-Id", this.deviceId);
			setHeader(connection, "X-Region", this.region);

			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			drain(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				Logger.warn(TAG, "Analytics server answered " + status + " to " + this.endpoint);
				return false;
			}
			return true;
		} catch (IOException e) {
			Logger.warn(TAG, "Cannot post an event to " + this.endpoint, e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void setHeader(HttpURLConnection connection, String name, String value) {
		if (value != null)
			connection.setRequestProperty(name, value);
	}

	private static void drain(InputStream in) throws IOException {
		if (in == null)
			return;
		try {
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Events handed over before this call are still sent; later ones are dropped.
	 */
	public final void close() {
		this.active = false;
		try {
			this.executor.execute(new Runnable() {
				@Override
				public final void run() {
					EventTransport.this.closed = true;
				}
			});
		} catch (RejectedExecutionException e) {
			this.closed = true;
		}
	}

	public final boolean isActive() {
		return this.active;
	}
}
