/*
 * Wraps the three appdata calls. Each one checks its arguments and throws before any network work,
 * builds a connection through SocialHttp, and hands over a SocialHttp.EntriesHandler. That handler
 * parses the answer's entries array and calls the caller's callback with success and the result,
 * or with error and null. getEntries addresses a given user id; updates and deletes address @me.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.social.SocialHttp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Appdata (key/value pairs per user and app) on the social server: GET, PUT and DELETE
 * appdata/{user}/@self/@app, the keys in the "fields" parameter. Callbacks run on the main looper.
 */
@PrivateAPI
public final class CommonAppdata {

	public interface IGetEntriesCallback {
		public void onComplete(SimpleAPIStatus status, Error error, HashMap<String, String> values);
	}

	public interface IUpdateEntriesCallback {
		public void onComplete(SimpleAPIStatus status, Error error, ArrayList<String> updated);
	}

	public interface IDeleteEntriesCallback {
		public void onComplete(SimpleAPIStatus status, Error error, ArrayList<String> deleted);
	}

	private CommonAppdata() {
	}

	/**
	 * The values of the given keys for the user; keys without a value are left out of the map.
	 */
	public static void getEntries(String userId, List<String> keys, Request request, String environment,
			String appKey, final IGetEntriesCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		// Both the user id and the key list must be non-empty; otherwise nothing is sent, and the
		// caller gets InvalidParameterException instead of a callback.
		if (SocialHttp.isEmpty(userId) || SocialHttp.isEmpty(keys)) {
			throw new InvalidParameterException();
		}
		// The user id passes through SocialHttp.segment before it joins the path; environment is
		// the server base and is used as given.
		Connection connection = SocialHttp.connect(request,
				environment + "/appdata/" + SocialHttp.segment(userId) + "/@self/@app", null, appKey);
		// The keys go with the GET, in the fields parameter according to the class comment.
		connection.send(SocialHttp.request("GET", keys), new SocialHttp.EntriesHandler<HashMap<String, String>>() {
			@Override
			protected HashMap<String, String> parse(JSONArray entries, JSONObject body) throws Exception {
				HashMap<String, String> values = new HashMap<String, String>();
				// Each entry gives one key/value pair, and if two entries share a key the later
				// one wins, because HashMap.put replaces. For example, entries
				// [{key:"lvl",value:"3"}] give {lvl=3}.
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					values.put(entry.getString("key"), entry.getString("value"));
				}
				return values;
			}

			@Override
			protected void onResult(HashMap<String, String> values, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, values);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Stores the pairs for the current user. The answer names the keys the server stored; a key it
	 * refuses (not made of letters, digits, '_', '-' and '.', or longer than 64) is left out.
	 */
	public static void updateEntries(Map<String, String> values, Request request, String environment,
			String appKey, final IUpdateEntriesCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		// A null or empty map is refused before any connection is built.
		if (values == null || values.isEmpty()) {
			throw new InvalidParameterException();
		}
		// The key list is copied from the map so it can get the same SocialHttp.isEmpty check as
		// the other calls and also name the fields of the request.
		List<String> keys = new ArrayList<String>(values.keySet());
		if (SocialHttp.isEmpty(keys)) {
			throw new InvalidParameterException();
		}
		RequestParams params = new RequestParams();
		for (String key : keys) {
			String value = values.get(key);
			// A null value is sent as the empty string: {"lvl":"3","note":null} sends lvl=3 and
			// note with an empty value.
			params.put(key, value == null ? "" : value);
		}
		Connection connection = SocialHttp.connect(request, environment + "/appdata/@me/@self/@app", null, appKey);
		HttpRequest req = SocialHttp.request("PUT", keys);
		// The pairs travel in the body, while the keys are also given on the request.
		req.setBody(params);
		// keysHandler is typed for IDeleteEntriesCallback, so this adapter passes its arguments
		// unchanged to the update callback; both answers are a list of key names.
		connection.send(req, keysHandler(new IDeleteEntriesCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, ArrayList<String> updated) {
				callback.onComplete(status, error, updated);
			}
		}));
	}

	/**
	 * Deletes the keys of the current user; the answer names the keys that had a value.
	 */
	public static void deleteEntries(List<String> keys, Request request, String environment, String appKey,
			final IDeleteEntriesCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		if (SocialHttp.isEmpty(keys)) {
			throw new InvalidParameterException();
		}
		Connection connection = SocialHttp.connect(request, environment + "/appdata/@me/@self/@app", null, appKey);
		// There is no body, because the keys on the request name what to delete.
		connection.send(SocialHttp.request("DELETE", keys), keysHandler(callback));
	}

	/**
	 * Shared by update and delete: SocialHttp.strings turns the answer's entries into strings,
	 * which are passed on as the key list.
	 */
	private static SocialHttp.EntriesHandler<ArrayList<String>> keysHandler(final IDeleteEntriesCallback callback) {
		return new SocialHttp.EntriesHandler<ArrayList<String>>() {
			@Override
			protected ArrayList<String> parse(JSONArray entries, JSONObject body) throws Exception {
				return SocialHttp.strings(entries);
			}

			@Override
			protected void onResult(ArrayList<String> keys, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, keys);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		};
	}
}
