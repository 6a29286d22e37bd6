/*
 * Sends analytics events asynchronously. Each event is turned into JSON on the caller's thread;
 * then an executor task sets distribution on "PC" events, runs every processor over the JSON in
 * list order, and hands the string to the transport. The processor list is a CopyOnWriteArrayList,
 * so logIn can add to it while queued tasks iterate. Construction registers an optional
 * LoginProcessor, then the given processors, then a SessionIdProcessor, and reports a
 * WebViewUrlEvent. close reports a SessionEndEvent before closing the transport.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.models.JSONBuilder;
import com.ralnevan.global.android.util.DistributionUtil;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ResponseListener;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporterSession implements IEventReporterSession {
	private EventTransport transport;
	private ExecutorService executor;
	private Context context;
	private String sessionId;
	private CopyOnWriteArrayList<EventProcessor> processors = new CopyOnWriteArrayList<EventProcessor>();
	
	public EventReporterSession(ExecutorService executor, EventTransport transport,
			Iterable<EventProcessor> processors,
			long startTime,
			String userId,
			String sessionKey,
			String webViewUrl,
			Context applicationContext) throws IEventReporter.EventReportException {
		// Added before initialize, so it runs ahead of the supplied processors and makes a later
		// logIn throw.
		this.processors.add(new LoginProcessor(startTime, userId));
		this.initialize(executor, transport, processors, sessionKey, webViewUrl, applicationContext);
	}
	
	public EventReporterSession(ExecutorService executor, EventTransport transport,
			Iterable<EventProcessor> processors,
			String sessionKey,
			String webViewUrl,
			Context applicationContext) throws IEventReporter.EventReportException {
		this.initialize(executor, transport, processors, sessionKey, webViewUrl, applicationContext);
	}
	
	private void initialize(ExecutorService executor, EventTransport transport,
			Iterable<EventProcessor> processors,
			String sessionKey,
			String webViewUrl,
			Context applicationContext) throws IEventReporter.EventReportException {
		this.context = applicationContext;
		this.executor = executor;
		this.transport = transport;
		
		for(EventProcessor processor : processors)
			this.processors.add(processor);
		
		SessionIdProcessor sessionIdProcessor = new SessionIdProcessor(sessionKey);
		this.processors.add(sessionIdProcessor);		
		// Read from the processor built from sessionKey, so getSessionId returns the same id that
		// processor holds.
		this.sessionId = sessionIdProcessor.getSessionId();
		
		// Every session's first report is this event, queued after all processors are registered
		// so it passes through them.
		this.report(new WebViewUrlEvent(webViewUrl));
	}
	
	@Override
	public final String getSessionId() {
		return this.sessionId;
	}

	@Override
	public final void logIn(long time, String userId) throws AlreadyLoggedInException {
		// A session has at most one LoginProcessor. A second logIn, or a logIn on a session
		// constructed with a user id, throws instead of adding another.
		LoginProcessor loginProcessor = null;
		
		for(EventProcessor processor : this.processors) {
			if (processor instanceof LoginProcessor) {
				loginProcessor = (LoginProcessor)processor;
				break;
			}
		}
		
		if (loginProcessor != null)
			throw new AlreadyLoggedInException("User already logged in");
		else
			this.processors.add(new LoginProcessor(time, userId));
	}

	@Override
	public final void flush() {
		
	}

	@Override
	public final void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
		try {
			// Only conversion failures reach the caller as EventReportException; failures in the
			// queued task are only logged.
			this.send(new JSONBuilder().toJSONObject(event));
		} catch (JSONBuilder.JSONConversionException e) {
			throw new IEventReporter.EventReportException("Error constructing event request", e);
		}
	}

	@Override
	public final void reportJson(String jsonString) throws IEventReporter.EventReportException {
		try {
			this.send(new JSONObject(jsonString));
		} catch (JSONException e) {
			throw new IEventReporter.EventReportException("Error constructing event request", e);
		}
	}
	
	/**
	 * Returns as soon as the task is queued, so the caller never waits on processors or the
	 * transport.
	 */
	private void send(final JSONObject json) throws IEventReporter.EventReportException {
		this.executor.submit(new Runnable(){
			@Override
			public final void run() {
				// Stays empty if the JSON or a processor throws; the transport call below runs in
				// either case.
				String eventStringToSend = "";
				
				try {
					// Set distribution on events whose source type is "PC".
					if (json.has("srcty") && "PC".equals(json.getString("srcty"))) {
						// Distribution is added only inside an existing payload object; a "PC"
						// event without "evpl" passes unchanged.
						if (json.has("evpl")) {
							json.getJSONObject("evpl").put("distribution", DistributionUtil.getDistribution(EventReporterSession.this.context));
						}
					}
					
					// Processors modify the same JSONObject in place, each seeing the changes of
					// those before it.
					for (EventProcessor processor : EventReporterSession.this.processors)
						processor.process(json);
					
					eventStringToSend = json.toString();
				} catch (Exception e) {
					Logger.error("EventReporterSession", "Exception sending event:", e);
				} 
				
				try {
					EventReporterSession.this.transport.sendEvent(eventStringToSend, new ResponseListener(){});
				} catch(Exception e) {
					Logger.error("EventReporterSession", "Exception sending event:", e);
				}
			}
		});
	}

	@Override
	public final void close() throws Exception {
		synchronized (this) {
			// The end event goes through the same queued path as any other report before the
			// transport is closed.
			this.report(new SessionEndEvent());
			this.transport.close();
		}
	}

	@Override
	public final boolean isActive() {
		return transport.isActive();
	}
}
