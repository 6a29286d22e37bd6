package com.ralnevan.ww.android.social;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.CredentialsFactory;
import com.ralnevan.ww.android.network.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the social requests share: the connection to the social server, the "fields" and paging
 * query parameters, and the {"entry":[..]} answers. Answers reach the handlers on the main looper
 * (the network layer posts them there); {@link #post(Runnable)} does the same for errors found
 * before a request is sent.
 */
@PrivateAPI
public final class SocialHttp {

	private static final String TAG = "SocialHttp";

	/** The user fields asked for by the people requests. */
	public static final List<String> USER_FIELDS = list("id", "nickname", "gamertag", "email", "grade",
			"opt_in", "consent");

	private SocialHttp() {
	}

	/**
	 * A connection to the absolute url (the social server URL and the path) built from the given
	 * request. When an access token is given, the call is made with it and the app key.
	 */
	public static Connection connect(Request request, String url, String accessToken, String appKey)
			throws InvalidCredentialsConfigurationException {
		Connection connection = request.createConnection(1);
		connection.setUrl(url);
		if (accessToken != null) {
			connection.setCredentials(CredentialsFactory.create(accessToken, appKey));
		}
		return connection;
	}

	/** The request of the current session, for the calls whose caller hands no request. */
	public static Request defaultRequest() {
		return Ralnevan.__private.createDefaultRequest();
	}

	/** The social server URL of the session's configuration. */
	public static String socialServerUrl() {
		return Ralnevan.__private.getSessionConfig().getSocialServerUrl();
	}

	public static HttpRequest request(String method, List<String> fields) {
		HttpRequest req = new HttpRequest();
		req.setMethod(method);
		if (fields != null && fields.size() > 0) {
			req.addQueryParam("fields", StringUtil.join(fields));
		}
		return req;
	}

	public static HttpRequest pagedRequest(List<String> fields, int count, int startIndex) {
		HttpRequest req = request("GET", fields);
		req.addQueryParam("count", Integer.toString(count));
		req.addQueryParam("startIndex", Integer.toString(startIndex));
		return req;
	}

	/** One path segment, escaped. */
	public static String segment(String value) {
		return Uri.encode(value);
	}

	/** Several ids as one path segment: each escaped, joined by commas. */
	public static String segment(List<String> ids) {
		List<String> encoded = new ArrayList<String>(ids.size());
		for (String id : ids) {
			encoded.add(Uri.encode(id));
		}
		return StringUtil.join(encoded);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/** True when the list is null, empty, or holds a null or empty item. */
	public static boolean isEmpty(List<String> values) {
		if (values == null || values.isEmpty()) {
			return true;
		}
		for (String value : values) {
			if (isEmpty(value)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the task on the main looper, after the current call returns. */
	public static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static JSONObject first(JSONArray entries) throws Exception {
		if (entries.length() == 0) {
			throw new IllegalStateException("empty entry list");
		}
		return entries.getJSONObject(0);
	}

	public static User user(JSONObject json) throws Exception {
		return MBUParcelableUser.fromJson(json);
	}

	public static List<User> users(JSONArray entries) throws Exception {
		return each(entries, MBUParcelableUser::fromJson);
	}

	/** Makes one item of a list answer from its entry. */
	public interface Maker<T> {
		T make(JSONObject entry);
	}

	/** The items made from every entry of a list answer, in order. */
	public static <T> List<T> each(JSONArray entries, Maker<T> maker) throws Exception {
		List<T> items = new ArrayList<T>(entries.length());
		for (int i = 0; i < entries.length(); i++) {
			items.add(maker.make(entries.getJSONObject(i)));
		}
		return items;
	}

	public static ArrayList<String> strings(JSONArray entries) throws Exception {
		ArrayList<String> values = new ArrayList<String>(entries.length());
		for (int i = 0; i < entries.length(); i++) {
			values.add(entries.getString(i));
		}
		return values;
	}

	static List<String> list(String... values) {
		List<String> list = new ArrayList<String>(values.length);
		for (String value : values) {
			list.add(value);
		}
		return list;
	}

	/**
	 * A handler for answers of the form {"entry":[..], ...}: parse turns the entries into the
	 * result; an answer that does not parse is reported to onError as SERVER_UNEXPECTED_RESPONSE.
	 * Arrays and transport failures reach onError through the base class.
	 */
	public abstract static class EntriesHandler<T> extends RalnevanJsonHttpResponseHandler {

		@Override
		public void onSuccess(JSONObject body) {
			T result;
			try {
				result = parse(body.getJSONArray("entry"), body);
			} catch (Exception e) {
				Logger.error(TAG, "Unexpected response: " + body, e);
				onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), body);
				return;
			}
			onResult(result, body);
		}

		protected abstract T parse(JSONArray entries, JSONObject body) throws Exception;

		protected abstract void onResult(T result, JSONObject body);
	}
}
