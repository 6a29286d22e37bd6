/*
 * Reads and writes the user's remote-notification setting and sends notification payloads to other
 * users through the social server. Each call builds its Connection through connect, which uses the
 * session's default Request and the social server URL and sets credentials built from the caller's
 * access token and app key. Request bodies are form-encoded through RequestParams; answers go
 * through EntriesHandler, and enabledHandler serves both get and set. Errors found before sending
 * go through fail, which logs them and posts them to the main looper.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonRemoteNotification;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote notifications on the social server, made with the access token and app key the caller
 * hands: POST notifications/{user}/@app (form field "payload", the payload's JSON) and GET/PUT
 * notifications/@me/@app/settings (form field "enabled"). Every outcome, including an error found
 * before a request is sent, reaches the callback on the main looper.
 */
@PrivateAPI
public final class RemoteNotificationService {

	private static final String TAG = "RemoteNotificationService";

	private RemoteNotificationService() {
	}

	public static void getRemoteNotificationsEnabled(String accessToken, String appKey, Context context,
			final CommonRemoteNotification.IGetEnabledCallback callback) {
		Connection connection = connect("/notifications/@me/@app/settings", accessToken, appKey, callback);
		if (connection != null) {
			// enabledHandler gets only the get callback, so results and errors go to get.
			connection.send(SocialHttp.request("GET", null), enabledHandler(callback, null));
		}
	}

	public static void setRemoteNotificationsEnabled(boolean enabled, String accessToken, String appKey,
			Context context, final CommonRemoteNotification.ISetEnabledCallback callback) {
		Connection connection = connect("/notifications/@me/@app/settings", accessToken, appKey, callback);
		if (connection != null) {
			HttpRequest req = SocialHttp.request("PUT", null);
			RequestParams params = new RequestParams();
			// Boolean.toString sends the form field as enabled=true or enabled=false.
			params.put("enabled", Boolean.toString(enabled));
			req.setBody(params);
			connection.send(req, enabledHandler(null, callback));
		}
	}

	/**
	 * Sends the payload to the user. The response tells whether it was delivered: the server keeps
	 * it undelivered when the recipient has turned remote notifications off.
	 */
	public static void send(String userId, RemoteNotificationPayload payload, String accessToken, String appKey,
			Context context, final CommonRemoteNotification.ISendNotificationCallback callback) {
		// json stays null when payload is null or toJson throws; both cases end as
		// COMMON_APIMETHOD_INVALID_ARGUMENT below, the second after being logged.
		String json = null;
		try {
			json = payload == null ? null : payload.toJson().toString();
		} catch (Exception e) {
			Logger.error(TAG, "Payload not readable", e);
		}
		if (SocialHttp.isEmpty(userId) || json == null) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		// The user id is escaped as one segment, so an id a/b yields /notifications/a%2Fb/@app
		// rather than an extra path level.
		Connection connection = connect("/notifications/" + SocialHttp.segment(userId) + "/@app", accessToken,
				appKey, callback);
		if (connection == null) {
			return;
		}
		HttpRequest req = SocialHttp.request("POST", null);
		RequestParams params = new RequestParams();
		// The payload's JSON text becomes the form field value and is URL-encoded by
		// RequestParams.
		params.put("payload", json);
		req.setBody(params);
		connection.send(req, new SocialHttp.EntriesHandler<RemoteNotificationResponse>() {
			@Override
			protected RemoteNotificationResponse parse(JSONArray entries, JSONObject body) throws Exception {
				// Only the first entry is read; an empty entry list becomes
				// SERVER_UNEXPECTED_RESPONSE.
				return new RemoteNotificationResponse(SocialHttp.first(entries));
			}

			@Override
			protected void onResult(RemoteNotificationResponse response, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, response);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	private static SocialHttp.EntriesHandler<Boolean> enabledHandler(
			final CommonRemoteNotification.IGetEnabledCallback get,
			final CommonRemoteNotification.ISetEnabledCallback set) {
		return new SocialHttp.EntriesHandler<Boolean>() {
			@Override
			protected Boolean parse(JSONArray entries, JSONObject body) throws Exception {
				// getBoolean throws when enabled is missing or cannot be read as a boolean, and
				// EntriesHandler turns that into SERVER_UNEXPECTED_RESPONSE.
				return SocialHttp.first(entries).getBoolean("enabled");
			}

			@Override
			protected void onResult(Boolean enabled, JSONObject body) {
				if (get != null) {
					get.onComplete(SimpleAPIStatus.success, null, enabled.booleanValue());
				} else {
					// Set reports success without the parsed value, but the answer must still hold
					// a first entry with an enabled flag.
					set.onComplete(SimpleAPIStatus.success, null);
				}
			}

			@Override
			public void onError(Error error, JSONObject body) {
				if (get != null) {
					// Errors pass false as the flag, so the flag is meaningful only when status is
					// success.
					get.onComplete(SimpleAPIStatus.error, error, false);
				} else {
					set.onComplete(SimpleAPIStatus.error, error);
				}
			}
		};
	}

	/** The connection, or null after the failure has been posted to the callback. */
	private static Connection connect(String path, String accessToken, String appKey, Object callback) {
		try {
			// When the token is non-null, the connection's credentials are replaced with ones
			// built from the access token and app key.
			return SocialHttp.connect(SocialHttp.defaultRequest(), SocialHttp.socialServerUrl() + path, accessToken,
					appKey);
		} catch (InvalidCredentialsConfigurationException e) {
			// Here a credential failure is reported as RALNEVAN_NOT_INITIALIZED.
			fail(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), callback);
			return null;
		}
	}

	private static void fail(final Error error, final Object callback) {
		Logger.error(TAG, "Remote notification request not sent", error);
		SocialHttp.post(new Runnable() {
			public void run() {
				// Types are checked in order and the first match wins; ISendNotificationCallback
				// gets null and IGetEnabledCallback gets false as its result.
				if (callback instanceof CommonRemoteNotification.ISendNotificationCallback) {
					((CommonRemoteNotification.ISendNotificationCallback) callback).onComplete(SimpleAPIStatus.error,
							error, null);
				} else if (callback instanceof CommonRemoteNotification.IGetEnabledCallback) {
					((CommonRemoteNotification.IGetEnabledCallback) callback).onComplete(SimpleAPIStatus.error, error,
							false);
				} else if (callback instanceof CommonRemoteNotification.ISetEnabledCallback) {
					((CommonRemoteNotification.ISetEnabledCallback) callback).onComplete(SimpleAPIStatus.error, error);
				}
			}
		});
	}
}
