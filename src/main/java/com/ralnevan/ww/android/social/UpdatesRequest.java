/*
 * Fetches the signed-in user's queued updates with one GET and answers only through
 * IUpdatesCallback, never by return value or exception. A credentials failure while connecting, a
 * JSON object where an array is expected, and a server error each become an error status with a
 * fresh empty array, so callers can loop over the result without a null check. Only a JSON array
 * body is passed on as success.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The updates queued for the signed-in user: GET updates/@me/@app answers a JSON array of
 * {"key":..,"data":{..}} (system messages, CPI offers, redeems). The callback runs on the main
 * looper.
 */
@PrivateAPI
public final class UpdatesRequest {

	private static final String TAG = "UpdatesRequest";

	public interface IUpdatesCallback {
		/**
		 * @param updates
		 *            The updates on success; an empty array on error.
		 */
		public void onUpdates(SimpleAPIStatus status, JSONArray updates);
	}

	private UpdatesRequest() {
	}

	public static void fetch(Request request, String socialServerUrl, String appKey, final IUpdatesCallback callback) {
		Connection connection;
		try {
			connection = SocialHttp.connect(request, socialServerUrl + "/updates/@me/@app", null, appKey);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.error(TAG, "Updates request not sent", e);
			SocialHttp.post(new Runnable() {
				public void run() {
					callback.onUpdates(SimpleAPIStatus.error, new JSONArray());
				}
			});
			return;
		}
		connection.send(SocialHttp.request("GET", null), new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray updates) {
				callback.onUpdates(SimpleAPIStatus.success, updates);
			}

			@Override
			public void onSuccess(JSONObject body) {
				Logger.error(TAG, "Unexpected updates response: " + body);
				callback.onUpdates(SimpleAPIStatus.error, new JSONArray());
			}

			@Override
			public void onError(Error error, JSONObject body) {
				Logger.error(TAG, "Updates not fetched", error);
				callback.onUpdates(SimpleAPIStatus.error, new JSONArray());
			}
		});
	}
}
