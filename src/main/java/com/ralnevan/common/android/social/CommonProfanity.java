/*
 * Sends the caller's text to the server in a POST form body and reports the server's profane flag
 * through the callback. A null text is thrown as InvalidParameterException. A credential problem
 * from connect is posted to the callback as an error instead of being thrown. The EntriesHandler
 * reads one boolean from the entry SocialHttp.first returns.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.social.SocialHttp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the social server whether a text holds a profane word: POST profanity/@check with the form
 * field "text"; the answer's entry carries "profane". The callback runs on the main looper.
 */
@PrivateAPI
public final class CommonProfanity {

	public interface ICheckProfanityCallback {
		public void onComplete(SimpleAPIStatus status, Error error, boolean isProfane);
	}

	private CommonProfanity() {
	}

	public static void checkProfanity(String text, Context context, String accessToken, String appKey,
			final ICheckProfanityCallback callback) throws InvalidParameterException {
		// Only null is rejected, so an empty string is still sent to the server.
		if (text == null) {
			throw new InvalidParameterException();
		}
		Connection connection;
		try {
			connection = SocialHttp.connect(SocialHttp.defaultRequest(),
					SocialHttp.socialServerUrl() + "/profanity/@check", accessToken, appKey);
		} catch (final InvalidCredentialsConfigurationException e) {
			SocialHttp.post(new Runnable() {
				public void run() {
					// On any error isProfane is false, so a false value means nothing unless
					// status is success.
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
				}
			});
			return;
		}
		HttpRequest req = SocialHttp.request("POST", null);
		RequestParams params = new RequestParams();
		params.put("text", text);
		req.setBody(params);
		connection.send(req, new SocialHttp.EntriesHandler<Boolean>() {
			@Override
			protected Boolean parse(JSONArray entries, JSONObject body) throws Exception {
				// org.json's getBoolean accepts a boolean or the strings "true"/"false" in any
				// case. It throws JSONException for a missing key or any other value.
				return SocialHttp.first(entries).getBoolean("profane");
			}

			@Override
			protected void onResult(Boolean profane, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, profane.booleanValue());
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, false);
			}
		});
	}
}
